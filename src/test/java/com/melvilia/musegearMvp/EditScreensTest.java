/*
 * Checks each edit screen that the beacon detail screen opens, end to end through the helpers of
 * ScreenTestBase. Each test first calls newBeacon, which picks a fresh address with factory
 * settings, and then open, which builds the detail screen; tap needs that screen and sets
 * editIntent, and save relies on editIntent. tap finds the row for a field type, clicks it and
 * builds the started edit screen. save types, presses upload and, only when the screen finishes,
 * passes its result back to the detail screen. The tests then read the value back through num, str
 * or the shown rows.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditScreensTest extends ScreenTestBase {

    /** A row of a list on the edit screen. */
    static View choice(Activity edit, int listId, int nRow) {
        ListView choices = edit.findViewById(listId);
        // Makes the list create its row views from its adapter so that getChildAt has rows to
        // return.
        shadowOf(choices).populateItems();
        return choices.getChildAt(nRow);
    }

    /** The edit screen refuses the text with its own message and stays open. */
    void assertRefused(FieldType fieldType, int editId, String strText, int messageId) throws Exception {
        // Each call taps again and so builds a fresh edit screen; a refused screen is left
        // unfinished and is not reused.
        Activity edit = tap(fieldType);
        // The typed text doubles as the assertion message, so a failure names the case that
        // slipped through.
        assertFalse(strText, save(edit, editId, strText));
        assertEquals(strText, edit.getString(messageId), dialogMessage());
    }

    @Test
    public void editsTheName() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldName);
        // "Beacon" is the factory name the beacon starts with.
        assertEquals("Beacon", text(edit.getWindow().getDecorView(), R.id.beacon_edit_name));
        // 17 characters are accepted; the refusal test shows that 18, or an empty name, are not.
        assertTrue(save(edit, R.id.beacon_edit_name, "Seventeen chars!!"));
        assertEquals("Device name: Seventeen chars!!", shownRows().get(0));
    }

    @Test
    public void editsTheAdvertisingPeriodFromTheListOrTyped() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldAdvPeriod);
        // The factory period is 0x03e8, which is 1000 ms, and row 9 comes up checked, while row 0
        // is 100 ms.
        assertTrue(((RadioButton) choice(edit, R.id.beaconUuidList, 9)).isChecked());
        RadioButton first = (RadioButton) choice(edit, R.id.beaconUuidList, 0);
        assertEquals("100ms", first.getText().toString());
        first.performClick();
        assertEquals("100", text(edit.getWindow().getDecorView(), R.id.beacon_edit_advPrd));
        // With editId 0 nothing is typed, so the value that the row click put into the box is the
        // one saved.
        assertTrue(save(edit, 0, null));
        assertEquals(100, num(FieldType.FieldAdvPeriod));
        // 10000 is the top of the range; the refusal test rejects 99, 10001 and text that is not a
        // number, so the range is 100 to 10000.
        assertTrue(save(tap(FieldType.FieldAdvPeriod), R.id.beacon_edit_advPrd, "10000"));
        assertEquals(10000, num(FieldType.FieldAdvPeriod));
    }

    @Test
    public void editsTheAdvertisingFlag() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldAdvFlag);
        // Row 0 of the flag list saves the flag as 0.
        choice(edit, R.id.beaconListView, 0).performClick();
        assertTrue(save(edit, 0, null));
        assertEquals(0, num(FieldType.FieldAdvFlag));
    }

    @Test
    public void editsTheTxPowerUpToTheLevelAtIndexThree() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldTxPower);
        assertEquals(4, editIntent.getIntExtra("CFG_FIELD_VALUE1", 0));
        // The click goes to the radio button inside the row rather than to the row, and the third
        // row saves -4 dBm.
        choice(edit, R.id.beaconTxPowerList, 2).findViewById(R.id.radio_uuid_btn).performClick();
        assertTrue(save(edit, 0, null));
        assertEquals(-4, num(FieldType.FieldTxPower));
        // Typing 4 is accepted; the refusal test rejects -21 and 5.
        assertTrue(save(tap(FieldType.FieldTxPower), R.id.beacon_edit_tx_pwr, "4"));
        assertEquals(4, num(FieldType.FieldTxPower));
    }

    @Test
    public void editsTheMeasuredPower() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldMeasurePwr);
        // The home button finishes the screen without saving, which is why a new screen is tapped
        // open for the save.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
        // -44 is accepted; -43 and -75 are refused.
        assertTrue(save(tap(FieldType.FieldMeasurePwr), R.id.beacon_measure_power, "-44"));
        assertEquals(-44, num(FieldType.FieldMeasurePwr));
    }

    @Test
    public void alarmScreenRingsStopsAndTimesOut() throws Exception {
        newBeacon();
        open();
        Activity alarm = tap(FieldType.FieldBeaconAlarm);
        Button ring = alarm.findViewById(R.id.buttonStartAlarm);
        ring.performClick();
        assertTrue(device.isRinging());
        assertEquals(alarm.getString(R.string.activity_cfg_beacon_alarm_button_stop_text), ring.getText().toString());
        ring.performClick();
        assertFalse(device.isRinging());
        assertEquals(alarm.getString(R.string.activity_cfg_beacon_alarm_button_start_text), ring.getText().toString());
        // The third click starts ringing again, and after 21 seconds on the main looper the button
        // has gone back to its start text on its own.
        ring.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(alarm.getString(R.string.activity_cfg_beacon_alarm_button_start_text), ring.getText().toString());
    }

    @Test
    public void beaconWithNoAlarmDoesNotRing() {
        // With ALARM_SUPPORT set to 0 the beacon's ring refuses. The alarm screen is built
        // directly from the address, with no detail screen.
        newBeacon().chars.put(BeaconDevice.ALARM_SUPPORT, new byte[] {0});
        Activity alarm = Robolectric.buildActivity(CfgBeaconAlarmActivity.class,
                new Intent().putExtra("CFG_FIELD_VALUE", mac)).setup().get();
        Button ring = alarm.findViewById(R.id.buttonStartAlarm);
        ring.performClick();
        assertFalse(device.isRinging());
        assertEquals(alarm.getString(R.string.activity_cfg_beacon_alarm_button_start_text), ring.getText().toString());
    }

    @Test
    public void changesTheFrameTypeAndTheTypeRowsAreRebuilt() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldBeaconType);
        // Row 1 selects the Eddystone URL frame, and after saving, rows 6 to 9 are replaced by the
        // URL rows, giving 10 rows in all.
        choice(edit, R.id.beaconListView, 1).performClick();
        assertTrue(save(edit, 0, null));
        assertEquals(Arrays.asList("Frame type: Eddy URL", "URL: https://www.example.com",
                "Lock password: ********", "Device info: "), shownRows().subList(6, 10));
        assertEquals(10, detail.getFieldCount());
    }

    @Test
    public void editsTheUrl() throws Exception {
        // Setting the frame type before open makes the URL row exist; this row is only listed for
        // that frame.
        newBeacon().chars.put(BeaconDevice.ADV_TYPE, new byte[] {0x10});
        open();
        assertTrue(save(tap(FieldType.FieldEddyUrl), R.id.beacon_url_address, "https://Hall.example.org"));
        assertEquals("https://Hall.example.org", str(FieldType.FieldEddyUrl));
    }

    @Test
    public void editsTheUuid() throws Exception {
        newBeacon();
        open();
        // 32 hex digits are accepted and shown in lower case after "0x"; 33 are refused.
        assertTrue(save(tap(FieldType.FieldBeaconUUID), R.id.beacon_input_value, "FFEEDDCCBBAA99887766554433221100"));
        assertEquals("UUID: 0xffeeddccbbaa99887766554433221100", shownRows().get(7));
    }

    @Test
    public void editsTheMajorAndMinorIds() throws Exception {
        newBeacon();
        open();
        // Major and minor take exactly 4 hex digits: 3 and 5 are refused.
        assertTrue(save(tap(FieldType.FieldBeaconMajorID), R.id.beacon_input_value, "ABCD"));
        assertTrue(save(tap(FieldType.FieldBeaconMinorID), R.id.beacon_input_value, "1234"));
        assertEquals(Arrays.asList("Major ID: 0xabcd", "Minor ID: 0x1234"), shownRows().subList(8, 10));
    }

    @Test
    public void editsTheNamespaceAndInstanceIds() throws Exception {
        // Frame type 0x00 lists the namespace, which takes 20 hex digits, and the instance, which
        // takes 12; 19 and 13 are refused.
        newBeacon().chars.put(BeaconDevice.ADV_TYPE, new byte[] {0x00});
        open();
        assertTrue(save(tap(FieldType.FieldEddyNid), R.id.beacon_input_value, "AAAAAAAAAAAAAAAAAAAA"));
        assertTrue(save(tap(FieldType.FieldEddySid), R.id.beacon_input_value, "bbbbbbbbbbbb"));
        assertEquals(Arrays.asList("Namespace ID: 0xaaaaaaaaaaaaaaaaaaaa", "Instance ID: 0xbbbbbbbbbbbb"),
                shownRows().subList(7, 9));
    }

    @Test
    public void changesThePasswordTypedTwice() throws Exception {
        newBeacon();
        open();
        Activity edit = tap(FieldType.FieldPassword);
        ((android.widget.EditText) edit.findViewById(R.id.beacon_new_pwd)).setText("abcdefgh12345678");
        assertTrue(save(edit, R.id.beacon_new_confirm_pwd, "abcdefgh12345678"));
        assertEquals("abcdefgh12345678", str(FieldType.FieldPassword));
        // The stored password is never shown, only asterisks.
        assertEquals("Lock password: ********", shownRows().get(10));
    }

    @Test
    public void showsTheDeviceInfo() throws Exception {
        newBeacon();
        open();
        Activity info = tap(FieldType.FieldDeviceInfo);
        // The system ID is the factory bytes in hex; the version and model are their ASCII text.
        assertEquals(Arrays.asList("System ID: 010203fffe040506", "Version: 1.0", "Model: Beacon stand-in"),
                rowsOf((ListView) info.findViewById(R.id.beaconInfoListView), 3,
                        R.id.system_info_title, R.id.system_info_value));
    }

    @Test
    public void editScreensRefuseValuesOutOfRange() throws Exception {
        // a flag that is neither 0 nor 1 must be chosen anew
        newBeacon().chars.put(BeaconDevice.ADV_FLAG, new byte[] {2});
        // All refusals run against this one beacon, and each one taps a new edit screen.
        open();
        assertRefused(FieldType.FieldAdvFlag, 0, null, R.string.unknown);
        assertRefused(FieldType.FieldName, R.id.beacon_edit_name, "", R.string.BEACON_DEV_NAME_FMT_ERROR);
        assertRefused(FieldType.FieldName, R.id.beacon_edit_name, "Eighteen chars!!!!", R.string.BEACON_DEV_NAME_FMT_ERROR);
        assertRefused(FieldType.FieldAdvPeriod, R.id.beacon_edit_advPrd, "99", R.string.BEACON_ADV_PERIOD_FMT_ERROR);
        assertRefused(FieldType.FieldAdvPeriod, R.id.beacon_edit_advPrd, "10001", R.string.BEACON_ADV_PERIOD_FMT_ERROR);
        assertRefused(FieldType.FieldAdvPeriod, R.id.beacon_edit_advPrd, "fast", R.string.BEACON_ADV_PERIOD_FMT_ERROR);
        assertRefused(FieldType.FieldTxPower, R.id.beacon_edit_tx_pwr, "-21", R.string.BEACON_ADV_Pwr_lvls_ERROR);
        assertRefused(FieldType.FieldTxPower, R.id.beacon_edit_tx_pwr, "5", R.string.BEACON_ADV_Pwr_lvls_ERROR);
        assertRefused(FieldType.FieldMeasurePwr, R.id.beacon_measure_power, "-75", R.string.cfg_tx_measure_pwr_set_error);
        assertRefused(FieldType.FieldMeasurePwr, R.id.beacon_measure_power, "-43", R.string.cfg_tx_measure_pwr_set_error);
        assertRefused(FieldType.FieldBeaconUUID, R.id.beacon_input_value, "0011223344556677889900aabbccddee0", R.string.IBEACON_UUID_FMT_ERROR);
        assertRefused(FieldType.FieldBeaconMajorID, R.id.beacon_input_value, "123", R.string.IBEACON_MAJOR_FMT_ERROR);
        assertRefused(FieldType.FieldBeaconMinorID, R.id.beacon_input_value, "12345", R.string.IBEACON_MINOR_FMT_ERROR);
        assertRefused(FieldType.FieldPassword, R.id.beacon_new_confirm_pwd, "short", R.string.password_length_error);
        // On a fresh screen the new-password box is empty, so a valid confirmation alone fails as
        // not equal.
        assertRefused(FieldType.FieldPassword, R.id.beacon_new_confirm_pwd, "abcdefgh12345678", R.string.password_not_equal);
        // The URL and ID rows exist only under their frame type, so the type is switched by
        // handing the detail screen a result directly.
        feed(FieldType.FieldBeaconType, 0x10);
        assertRefused(FieldType.FieldEddyUrl, R.id.beacon_url_address, "ab", R.string.EDDY_URL_FMT_ERROR);
        feed(FieldType.FieldBeaconType, 0x00);
        assertRefused(FieldType.FieldEddyNid, R.id.beacon_input_value, "0123456789abcdef012", R.string.beacon_namespace_format_error);
        assertRefused(FieldType.FieldEddySid, R.id.beacon_input_value, "0123456789abc", R.string.beacon_serial_format_error);
        // The name is still the factory one, so no refused edit reached the detail screen.
        assertEquals("Beacon", str(FieldType.FieldName));
    }
}
