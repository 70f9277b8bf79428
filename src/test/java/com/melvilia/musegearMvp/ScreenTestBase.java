package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person does: opens a beacon's screen, taps rows, types into edit screens and
 * hands their results back. Each test gets beacons at addresses of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * Beacons outlive a test in BeaconDevice's static map, so each newBeacon takes an address no
     * earlier call used.
     */
    private static int sBeaconCount;
    String mac;
    BeaconDevice device;
    ActivityController<BeaconDetailActivity> detailScreen;
    BeaconDetailActivity detail;
    ListView list;
    Intent editIntent;

    /** A beacon that no test has reached, with its factory settings. */
    BeaconDevice newBeacon() {
        // The first beacon is C0:FF:EE:00:00:1 and the next is C0:FF:EE:00:00:2.
        mac = "C0:FF:EE:00:00:" + (++sBeaconCount);
        device = BeaconDevice.at(mac);
        return device;
    }

    BeaconDetailActivity open() {
        detailScreen = Robolectric.buildActivity(BeaconDetailActivity.class,
                new Intent().putExtra("BeaconPerperal.BEACON_MAC_ADDRESS", mac)).setup();
        detail = detailScreen.get();
        list = detail.findViewById(R.id.beaconDetailList);
        shadowOf(list).populateItems();
        // Runs the work the screen queued on the main looper before the test reads its rows.
        idle();
        return detail;
    }

    /** Each row as the screen shows it: "title: value". */
    List<String> shownRows() {
        return rowsOf(list, detail.getFieldCount(), R.id.fieldName, R.id.fieldValue);
    }

    /** The first rows of a list as "title: value". */
    static List<String> rowsOf(ListView rowList, int nCount, int titleId, int valueId) {
        shadowOf(rowList).populateItems();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < nCount; i++) {
            rows.add(text(rowList.getChildAt(i), titleId) + ": " + text(rowList.getChildAt(i), valueId));
        }
        return rows;
    }

    static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    String str(FieldType fieldType) {
        return detail.getAttributeByName(fieldType).getFieldStringValue();
    }

    int num(FieldType fieldType) {
        return detail.getAttributeByName(fieldType).getFieldIntValue();
    }

    /** Taps the row and starts the edit screen that it opens. */
    @SuppressWarnings("unchecked")
    Activity tap(FieldType fieldType) throws Exception {
        int nPos = 0;
        // Precondition: the current frame type shows a row of this type.
        while (detail.getField(nPos).getFieldType() != fieldType) {
            nPos++;
        }
        list.performItemClick(null, nPos, nPos);
        // Robolectric records the started activity but does not run it, so the test builds it from
        // the recorded Intent.
        editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        Class<Activity> screen = (Class<Activity>) Class.forName(editIntent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, editIntent).setup().get();
    }

    /** Types the text (when an edit box is named), saves, and hands the result back; false if refused. */
    boolean save(Activity edit, int editId, String strText) {
        // An editId of 0 means no typing, for screens that are set by a list choice.
        if (editId != 0) {
            ((EditText) edit.findViewById(editId)).setText(strText);
        }
        shadowOf(edit).clickMenuItem(R.id.menu_upload);
        // A refused save keeps the screen open instead of finishing it.
        if (!edit.isFinishing()) {
            return false;
        }
        // The result is matched to the Intent that tap recorded.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return true;
    }

    /** Hands the detail screen an edit screen's result. */
    void feed(FieldType fieldType, String strValue) {
        // Sets a field without an edit screen by calling the detail screen's result handler
        // directly.
        detail.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("CFG_FIELD_TYPE", fieldType).putExtra("CFG_FIELD_VALUE", strValue));
    }

    void feed(FieldType fieldType, int nValue) {
        detail.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra("CFG_FIELD_TYPE", fieldType).putExtra("CFG_FIELD_VALUE", nValue));
    }

    void upload() {
        shadowOf(detail).clickMenuItem(R.id.menu_upload);
        idle();
    }

    static void idle() {
        // Runs everything already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    String string(int resId) {
        return detail.getString(resId);
    }
}
