/*
 * Drives the beacon detail screen under Robolectric against a simulated beacon and checks what the
 * user would see. Each test starts a beacon with newBeacon, opens the screen, and changes fields
 * with feed. It then uploads, reopens, or presses a button, and checks the rows from shownRows,
 * the dialog message, or the bytes the beacon holds. The expected bytes follow the encodings in
 * BeaconPerperal, such as hex pairs to bytes and the Eddystone URL codes.
 */
package com.melvilia.musegearMvp;

import android.app.AlertDialog;
import android.app.Dialog;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BeaconDetailTest extends ScreenTestBase {

    /**
     * Twelve rows for an iBeacon frame on a beacon with alarm support.
     * loadingWithNoTemplateSavedShowsAnError expects the same count of 12.
     */
    @Test
    public void opensTheBeaconsSettingsAsRows() {
        newBeacon();
        open();
        assertEquals(Arrays.asList("Device name: Beacon", "Advertising period: 1000", "Advertising flag: 1",
                "TX power: 0", "Measured power: -59", "Alarm: 0", "Frame type: iBeacon",
                "UUID: 0x00112233445566778899aabbccddeeff", "Major ID: 0x0001", "Minor ID: 0x0002",
                "Lock password: ********", "Device info: "), shownRows());
    }

    @Test
    public void typeRowsFollowTheFrameTypeAndTheAlarmRowTheBeacon() {
        // Type 0x10 selects the URL frame, so a single URL row replaces the UUID, major and minor
        // rows. An alarm-support byte of 0 drops the Alarm row.
        newBeacon().chars.put(BeaconDevice.ADV_TYPE, new byte[] {0x10});
        device.chars.put(BeaconDevice.ALARM_SUPPORT, new byte[] {0});
        open();
        assertEquals(Arrays.asList("Device name: Beacon", "Advertising period: 1000", "Advertising flag: 1",
                "TX power: 0", "Measured power: -59", "Frame type: Eddy URL", "URL: https://www.example.com",
                "Lock password: ********", "Device info: "), shownRows());

        // The new beacon has alarm support again, so rows 0 to 5 end with Alarm and the frame type
        // sits at index 6.
        newBeacon().chars.put(BeaconDevice.ADV_TYPE, new byte[] {0x00});
        open();
        assertEquals(Arrays.asList("Frame type: Eddy UID", "Namespace ID: 0x0123456789abcdef0123",
                "Instance ID: 0x000000000001", "Lock password: ********"), shownRows().subList(6, 10));
    }

    @Test
    public void uploadWritesTheChangedValuesAndTheyShowWhenOpenedAnew() {
        newBeacon();
        open();
        feed(FieldType.FieldName, "Hall A");
        // -12 lies between -20 and the level at index 3 (4 here), so it is staged.
        feed(FieldType.FieldTxPower, -12);
        assertNotNull(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_upload));
        shadowOf(detail).clickMenuItem(R.id.menu_upload);
        UploadDialog progress = (UploadDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        // With two values staged, each pass reports 1 * 100 / 2 = 50 and then 2 * 100 / 2 = 100,
        // so the bar ends at 100.
        assertEquals(100, progress.getProgress());
        assertEquals(string(R.string.upload_data_success), dialogMessage());
        assertEquals("Hall A", str(FieldType.FieldName));
        assertEquals("Hall A", new String(device.read(BeaconDevice.NAME), StandardCharsets.UTF_8));
        // only the level at the beacon's power index (2) changes
        assertArrayEquals(new byte[] {-20, -12, -12, 4}, device.read(BeaconDevice.TX_POWER_LEVELS));

        // The up button ends the link, so the next open connects again and reads the written
        // values back from the beacon.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        open();
        assertEquals(Arrays.asList("Device name: Hall A", "Advertising period: 1000", "Advertising flag: 1",
                "TX power: -12"), shownRows().subList(0, 4));
    }

    @Test
    public void uploadOfNothingChangedSaysSo() {
        newBeacon();
        open();
        // above the level at index 3: not written
        feed(FieldType.FieldTxPower, 5);
        upload();
        assertEquals(string(R.string.err_no_data_chage_need_cfg), dialogMessage());
    }

    @Test
    public void uploadSendsOnlyTheSelectedTypesValues() {
        newBeacon();
        open();
        feed(FieldType.FieldBeaconUUID, "ffeeddccbbaa99887766554433221100");
        feed(FieldType.FieldBeaconType, 0x00);
        feed(FieldType.FieldEddySid, "0000000000ff");
        upload();
        assertEquals(string(R.string.upload_data_success), dialogMessage());
        assertArrayEquals(new byte[] {0}, device.read(BeaconDevice.ADV_TYPE));
        // Twelve hex characters make six bytes, one per pair, so the final ff becomes 0xff.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, (byte) 0xff}, device.read(BeaconDevice.EDDY_INSTANCE));
        // The first UUID byte is still 0x00, not 0xff, so the UUID staged before the type change
        // was not sent.
        assertEquals((byte) 0x00, device.read(BeaconDevice.IBEACON_UUID)[0]);
    }

    @Test
    public void uploadRefusesValuesInABadFormat() {
        newBeacon();
        open();
        // Eighteen characters, one more than the 17 that setCfgBeaconName allows.
        feed(FieldType.FieldName, "Eighteen chars!!!!");
        upload();
        assertEquals(string(R.string.BEACON_DEV_NAME_FMT_ERROR), dialogMessage());
        feed(FieldType.FieldName, "Beacon");
        // One below the 100 that setCfgAdvPeriod allows.
        feed(FieldType.FieldAdvPeriod, 99);
        upload();
        assertEquals(string(R.string.BEACON_ADV_PERIOD_FMT_ERROR), dialogMessage());
        feed(FieldType.FieldAdvPeriod, 1000);
        // Character.digit gives -1 for z, so the UUID is refused even though its length is 32.
        feed(FieldType.FieldBeaconUUID, "zz112233445566778899aabbccddeeff");
        upload();
        assertEquals(string(R.string.IBEACON_UUID_FMT_ERROR), dialogMessage());
        feed(FieldType.FieldBeaconUUID, "00112233445566778899aabbccddeeff");
        feed(FieldType.FieldBeaconMinorID, "00g1");
        upload();
        assertEquals(string(R.string.IBEACON_MINOR_FMT_ERROR), dialogMessage());

        feed(FieldType.FieldBeaconType, 0x00);
        // Twenty characters as required, but x is not a hex digit.
        feed(FieldType.FieldEddyNid, "0123456789abcdef012x");
        upload();
        assertEquals(string(R.string.EDDY_NAMESPACE_FMT_ERROR), dialogMessage());

        feed(FieldType.FieldBeaconType, 0x10);
        // No accepted scheme, so encodeEddyUrl returns null and setCfgEddyUrl returns 0.
        feed(FieldType.FieldEddyUrl, "ftp://example.com");
        upload();
        assertEquals(string(R.string.EDDY_URL_FMT_ERROR), dialogMessage());
        // The space is below 0x21, so the encoding returns null.
        feed(FieldType.FieldEddyUrl, "https://hall a.org");
        upload();
        assertEquals(string(R.string.EDDY_URL_FMT_ERROR), dialogMessage());
        // The scheme byte, 17 characters and one byte for .com make 19, one more than
        // MAX_EDDY_URL_LEN, so setCfgEddyUrl returns -1.
        feed(FieldType.FieldEddyUrl, "https://www.abcdefghijklmnopq.com");
        upload();
        assertEquals(string(R.string.EDDY_URL_FMT_LEN_18), dialogMessage());
        // None of the refused uploads wrote anything, so the beacon keeps frame type 0x30 even
        // though the type field was changed twice.
        assertArrayEquals(new byte[] {0x30}, device.read(BeaconDevice.ADV_TYPE));
    }

    @Test
    public void uploadEncodesTheUrlTheEddystoneWay() {
        newBeacon();
        open();
        feed(FieldType.FieldBeaconType, 0x10);
        // 18 bytes: the scheme, 16 characters and ".com"
        feed(FieldType.FieldEddyUrl, "https://www.abcdefghijklmnop.com");
        upload();
        assertEquals(string(R.string.upload_data_success), dialogMessage());
        feed(FieldType.FieldEddyUrl, "http://a-b.org/x");
        upload();
        assertArrayEquals(new byte[] {0x02, 'a', '-', 'b', 0x01, 'x'}, device.read(BeaconDevice.EDDY_URL));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        open();
        // Decoding turns each byte below 14, the size of the expansion list, back into its text,
        // which gives the typed URL again.
        assertEquals("http://a-b.org/x", str(FieldType.FieldEddyUrl));
    }

    @Test
    public void lockedBeaconRefusesTheUpload() {
        // The beacon's password differs from the factory one saved for its address, so the unlock
        // fails and the upload stops before any write.
        newBeacon().password = "1111111111111111";
        open();
        feed(FieldType.FieldName, "Hall A");
        upload();
        assertEquals(string(R.string.write_error_dev_unlocked), dialogMessage());
        assertEquals("Beacon", new String(device.read(BeaconDevice.NAME), StandardCharsets.UTF_8));
    }

    @Test
    public void readBackThatDiffersFailsTheUpload() {
        // With writeLost set, the read-back is expected to differ. The name row stays Beacon
        // because the stored values are replaced only after every read-back matches.
        newBeacon().writeLost = true;
        open();
        feed(FieldType.FieldName, "Hall A");
        upload();
        assertEquals(string(R.string.err_read_check_failed), dialogMessage());
        assertEquals("Beacon", str(FieldType.FieldName));
    }

    @Test
    public void newPasswordIsWrittenAndOpensTheBeaconNextTime() {
        newBeacon();
        open();
        // Exactly 16 characters, the length that setCfgNewLockPassword requires.
        feed(FieldType.FieldPassword, "abcdefgh12345678");
        upload();
        assertEquals("abcdefgh12345678", device.password);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        open();
        // The reopened screen unlocks with the password saved for this address during the upload,
        // not with the factory one.
        assertTrue(detail.mBlePerp.isConnected());
        assertFalse(detail.mBlePerp.isDeviceLocked());
        // unchanged password: nothing to write
        upload();
        assertEquals(string(R.string.err_no_data_chage_need_cfg), dialogMessage());
    }

    @Test
    public void savesTheTemplateAndLoadsItOnAnotherBeacon() {
        newBeacon();
        open();
        feed(FieldType.FieldName, "Hall A");
        feed(FieldType.FieldBeaconType, 0x10);
        feed(FieldType.FieldEddyUrl, "https://hall.example.org");
        feed(FieldType.FieldPassword, "abcdefgh12345678");
        // The template is expected to keep the changed name, the URL frame, its URL and the new
        // password.
        detail.findViewById(R.id.buttonSaveAsTemplate).performClick();
        assertEquals(string(R.string.beacon_save_para_to_template_success), dialogMessage());

        newBeacon();
        open();
        // Loading is expected to give eight rows, with the URL row in place of the iBeacon rows
        // and no Alarm or Device info row.
        detail.findViewById(R.id.buttonLoadTemplate).performClick();
        assertEquals(Arrays.asList("Device name: Hall A", "Advertising period: 1000", "Advertising flag: 1",
                "TX power: 0", "Measured power: -59", "Frame type: Eddy URL", "URL: https://hall.example.org",
                "Lock password: ********"), shownRows());
        assertEquals("abcdefgh12345678", str(FieldType.FieldPassword));
    }

    @Test
    public void loadingWithNoTemplateSavedShowsAnError() {
        newBeacon();
        open();
        detail.findViewById(R.id.buttonLoadTemplate).performClick();
        // With no template saved, the rows stay as opened: the same 12 fields.
        assertEquals(string(R.string.beacon_load_para_to_template_failed), dialogMessage());
        assertEquals(12, detail.getFieldCount());
    }

    @Test
    public void droppedLinkShowsADialogWhoseOkClosesTheScreen() {
        newBeacon();
        open();
        // A lost link sends the connection-status broadcast, and the screen is expected to answer
        // it with the disconnection dialog.
        device.dropLink();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.disconnection_description), dialogMessage());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void upButtonClosesTheConnectionAndLeaves() {
        newBeacon();
        open();
        shadowOf(detail).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(detail.isFinishing());
        // Leaving by the up button must end the link without the dialog that a dropped link
        // brings.
        assertFalse(detail.mBlePerp.isConnected());
        assertNull(dialogMessage());
        detailScreen.pause().stop().destroy();
    }

    @Test
    public void screenLeftByBackHearsNoMoreOfTheBeacon() {
        newBeacon();
        open();
        detail.onBackPressed();
        // Once the screen is left by back and destroyed, a dropped link must bring up no dialog.
        detailScreen.pause().stop().destroy();
        device.dropLink();
        idle();
        assertNull(dialogMessage());
    }

    @Test
    public void tapOnTheFooterOutsideItsButtonsOpensNothing() {
        newBeacon();
        open();
        // Position getFieldCount is one past the last field row, which is the footer holding the
        // template buttons.
        list.performItemClick(null, detail.getFieldCount(), 0);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
