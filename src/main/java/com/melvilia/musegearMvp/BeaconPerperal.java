package com.melvilia.musegearMvp;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connection to one beacon: what was read from it, the values staged for writing, the upload
 * of those values, and the broadcasts that tell the screens about each step.
 */
public class BeaconPerperal implements BeaconDevice.LinkListener {
    /**
     * Broadcast actions; every intent carries BEACON_MAC_ADDRESS, so receivers can tell the
     * beacons apart.
     */
    public static final String BEACON_APP_CHG = "BeaconPerperal.BEACON_APP_CHG";
    public static final String BEACON_CONN_STATUS_CHG = "BeaconPerperal.BEACON_CONN_STATUS_CHG";
    public static final String BEACON_MAC_ADDRESS = "BeaconPerperal.BEACON_MAC_ADDRESS";
    public static final String BEACON_APP_VALUE = "BeaconPerperal.BEACON_APP_VALUE";
    public static final String BEACON_EXT_VALUE = "BeaconPerperal.BEACON_EXT_VALUE";
    public static final String BEACON_OLD_CONN_STATUS = "BeaconPerperal.BEACON_OLD_CONN_STATUS";
    public static final String BEACON_NEW_CONN_STATUS = "BeaconPerperal.BEACON_NEW_CONN_STATUS";

    //connection status
    public static final int CONN_STATUS_CONNECTED = 3;
    public static final int CONN_STATUS_DISCONNECTED = 4;

    //application status, sent with BEACON_APP_CHG
    public static final int APP_STATUS_NOTHING_CHANGED = 5;
    public static final int APP_STATUS_UPLOAD_DONE = 6;
    public static final int APP_STATUS_READ_DONE = 7;
    public static final int APP_STATUS_READ_CHECK_FAILED = 8;
    public static final int APP_STATUS_WRITE_BEGIN = 10;
    public static final int APP_STATUS_WRITE_PROGRESS = 11;
    public static final int APP_STATUS_READ_CHECK_PROGRESS = 12;

    /**
     * Longest Eddystone URL, scheme byte included, that a frame holds.
     */
    public static final int MAX_EDDY_URL_LEN = 18;
    private static final String[] EDDY_URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * The index is the code byte, 0..13. ".com/" comes before ".com" so the slash folds into the
     * same byte, e.g. ".org/" is 0x01.
     */
    private static final String[] EDDY_URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/",
            ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private Context mContext;
    private String mMacAddress;
    private BeaconDevice mDevice;
    /**
     * Starts disconnected, so the first lookup through BeaconPerpMgr connects.
     */
    private int mConnStatus = CONN_STATUS_DISCONNECTED;
    private boolean mDeviceLocked = false;
    private String mPassword;
    //the beacon's values, by characteristic
    private HashMap<Integer, byte[]> mCfgValues = new HashMap<Integer, byte[]>();
    //the values to write, in characteristic order: the type comes before its own values
    private TreeMap<Integer, byte[]> mWriteCfg = new TreeMap<Integer, byte[]>();

    public BeaconPerperal(Context context, String strMacAddress) {
        mContext = context;
        mMacAddress = strMacAddress;
    }

    /**
     * Connects, reads the beacon's settings and device info, and unlocks it with the password saved
     * for its address; a beacon that refuses that password stays locked.
     */
    public void connect() {
        mDevice = BeaconDevice.at(mMacAddress);
        mDevice.connect(this);
        mConnStatus = CONN_STATUS_CONNECTED;
        // Reads every characteristic, 0 to CHAR_COUNT - 1, replacing earlier values; all the
        // getters read only from this cache.
        for (int nCharId = 0; nCharId < BeaconDevice.CHAR_COUNT; nCharId++) {
            mCfgValues.put(nCharId, mDevice.read(nCharId));
        }
        // DEFAULT_BEACON_PASSWORD is used when none was saved for this address.
        mPassword = SharePreferenceMgr.shareInstance(mContext).getSingleBeaconPassword(mMacAddress);
        mDeviceLocked = !mDevice.unlock(mPassword);
        // READ_DONE is sent whether or not the unlock worked; screens check isDeviceLocked.
        broadcastAppChange(APP_STATUS_READ_DONE, 0);
    }

    public boolean isConnected() {
        return mConnStatus == CONN_STATUS_CONNECTED;
    }

    /**
     * Closes the link; nReason says why the app closes it, and the link closes whatever it is.
     */
    public void closeConnection(int nReason) {
        // mDevice is null when connect never ran.
        if (mDevice != null) {
            mDevice.disconnect();
        }
        // onLinkLost broadcasts only while connected, so closing twice, or a link-lost callback
        // after closing, sends a single status change.
        onLinkLost();
    }

    @Override
    public void onLinkLost() {
        // This guard keeps it to one disconnect broadcast per connection.
        if (mConnStatus == CONN_STATUS_CONNECTED) {
            mConnStatus = CONN_STATUS_DISCONNECTED;
            Intent intent = new Intent(BEACON_CONN_STATUS_CHG);
            intent.putExtra(BEACON_MAC_ADDRESS, mMacAddress);
            intent.putExtra(BEACON_OLD_CONN_STATUS, CONN_STATUS_CONNECTED);
            intent.putExtra(BEACON_NEW_CONN_STATUS, CONN_STATUS_DISCONNECTED);
            mContext.sendBroadcast(intent);
        }
    }

    private void broadcastAppChange(int nStatus, int nExtValue) {
        Intent intent = new Intent(BEACON_APP_CHG);
        intent.putExtra(BEACON_MAC_ADDRESS, mMacAddress);
        intent.putExtra(BEACON_APP_VALUE, nStatus);
        // nExtValue is the percent for statuses 11 and 12, else 0.
        intent.putExtra(BEACON_EXT_VALUE, nExtValue);
        mContext.sendBroadcast(intent);
    }

    public boolean isDeviceLocked() {
        return mDeviceLocked;
    }

    public boolean isDevSupportAlarm() {
        // A nonzero first byte means the beacon can ring.
        return mCfgValues.get(BeaconDevice.ALARM_SUPPORT)[0] != 0;
    }

    /**
     * Asks the beacon to ring or to stop; false when it can't.
     */
    public boolean enableRing(boolean bRing) {
        // isConnected comes first so a closed link never reaches mDevice.
        return isConnected() && mDevice.ring(bRing);
    }

    public String getCfgBeaconName() {
        return new String(mCfgValues.get(BeaconDevice.NAME), StandardCharsets.UTF_8);
    }

    public int getCfgAdvPeriod() {
        byte[] period = mCfgValues.get(BeaconDevice.ADV_PERIOD);
        // Big-endian in two bytes: {0x03, 0xE8} gives 1000.
        return ((period[0] & 0xff) << 8) | (period[1] & 0xff);
    }

    public int getCfgBeaconAdvFlag() {
        return mCfgValues.get(BeaconDevice.ADV_FLAG)[0];
    }

    public int getCfgBeaconTxPowerIdx() {
        return mCfgValues.get(BeaconDevice.TX_POWER_INDEX)[0];
    }

    /**
     * The power level, in dBm, at one of the four indexes.
     */
    public int getCfgBeaconTxPower(int nPowerIdx) {
        // Levels are signed bytes, so -20 comes back as -20.
        return mCfgValues.get(BeaconDevice.TX_POWER_LEVELS)[nPowerIdx];
    }

    public int getRefrencePower() {
        return mCfgValues.get(BeaconDevice.REF_POWER)[0];
    }

    public int getCfgBeaconAdvType() {
        // Masked so the type comes back unsigned, e.g. 0x30.
        return mCfgValues.get(BeaconDevice.ADV_TYPE)[0] & 0xff;
    }

    public String getCfgIBeaconUUID() {
        // Two lowercase hex digits per byte with no prefix: 16 bytes give 32 characters.
        return toHex(mCfgValues.get(BeaconDevice.IBEACON_UUID));
    }

    public String getCfgMajorID() {
        return toHex(mCfgValues.get(BeaconDevice.MAJOR_ID));
    }

    public String getCfgMinorID() {
        return toHex(mCfgValues.get(BeaconDevice.MINOR_ID));
    }

    public String getCfgEddyNamespaceID() {
        return toHex(mCfgValues.get(BeaconDevice.EDDY_NAMESPACE));
    }

    public String getCfgEddySerialID() {
        return toHex(mCfgValues.get(BeaconDevice.EDDY_INSTANCE));
    }

    public String getCfgEddyUrl() {
        return decodeEddyUrl(mCfgValues.get(BeaconDevice.EDDY_URL));
    }

    /**
     * The password that unlocks the beacon: the one saved for its address, or the one written last.
     */
    public String getCfgPassword() {
        return mPassword;
    }

    public String getSystemID() {
        return toHex(mCfgValues.get(BeaconDevice.SYSTEM_ID));
    }

    public String getVersion() {
        return new String(mCfgValues.get(BeaconDevice.VERSION), StandardCharsets.UTF_8);
    }

    public String getModelID() {
        return new String(mCfgValues.get(BeaconDevice.MODEL), StandardCharsets.UTF_8);
    }

    public void clearForWriteCfg() {
        mWriteCfg.clear();
    }

    //stages the value only when it differs from the beacon's
    private boolean stageWriteCfg(int nCharId, byte[] value) {
        // A value equal to the beacon's leaves mWriteCfg as it is; this always returns true, so
        // setters fail only on their own checks.
        if (!Arrays.equals(mCfgValues.get(nCharId), value)) {
            mWriteCfg.put(nCharId, value);
        }
        return true;
    }

    public boolean setCfgBeaconName(String strName) {
        // The 1..17 limit counts chars, not UTF-8 bytes.
        if (strName == null || strName.length() < 1 || strName.length() > 17) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.NAME, strName.getBytes(StandardCharsets.UTF_8));
    }

    public boolean setCfgAdvPeriod(int nAdvPeriod) {
        // 100..10000 inclusive fits in two bytes; 1000 is staged as {0x03, 0xE8}.
        if (nAdvPeriod < 100 || nAdvPeriod > 10000) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.ADV_PERIOD, new byte[] {(byte) (nAdvPeriod >> 8), (byte) nAdvPeriod});
    }

    public boolean setCfgBeaconAdvFlag(int nAdvFlag) {
        if (nAdvFlag != 0 && nAdvFlag != 1) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.ADV_FLAG, new byte[] {(byte) nAdvFlag});
    }

    /**
     * Sets the level at one of the four indexes, from -20 dBm up to the level at index 3.
     */
    public boolean setCfgBeaconTxPowerLvls(int nPowerIdx, byte nPowerLvl) {
        // Cloned because changing the cached array in place would make it equal to the staged one,
        // so nothing would ever be staged.
        byte[] powerLvls = mCfgValues.get(BeaconDevice.TX_POWER_LEVELS).clone();
        // The upper bound is the current level at index 3; with {-20, -12, 0, 4}, 5 is refused at
        // any index.
        if (nPowerIdx < 0 || nPowerIdx >= powerLvls.length || nPowerLvl < -20 || nPowerLvl > powerLvls[3]) {
            return false;
        }
        powerLvls[nPowerIdx] = nPowerLvl;
        return stageWriteCfg(BeaconDevice.TX_POWER_LEVELS, powerLvls);
    }

    public boolean setCfgRefPowr(byte nRefPower) {
        // -74..-44 dBm inclusive.
        if (nRefPower < -74 || nRefPower > -44) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.REF_POWER, new byte[] {nRefPower});
    }

    public boolean setCfgBeaconAdvType(int nAdvType) {
        // Only these five type codes; the detail screen shows 0x30 as iBeacon, 0x10 as Eddy URL
        // and 0x00 as Eddy UID.
        if (nAdvType != 0x30 && nAdvType != 0x10 && nAdvType != 0x00 && nAdvType != 0x20 && nAdvType != 0x21) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.ADV_TYPE, new byte[] {(byte) nAdvType});
    }

    public boolean setCfgIBeaconUUID(String strUUID) {
        // 32 hex digits become 16 bytes; the major and minor take 4 digits (2 bytes), the
        // namespace 20 (10) and the instance 12 (6).
        return stageHexCfg(BeaconDevice.IBEACON_UUID, strUUID, 32);
    }

    public boolean setCfgMajorID(String strMajorID) {
        return stageHexCfg(BeaconDevice.MAJOR_ID, strMajorID, 4);
    }

    public boolean setCfgMinorID(String strMinorID) {
        return stageHexCfg(BeaconDevice.MINOR_ID, strMinorID, 4);
    }

    public boolean setCfgEddyNamespaceID(String strNamespaceID) {
        return stageHexCfg(BeaconDevice.EDDY_NAMESPACE, strNamespaceID, 20);
    }

    public boolean setCfgEddySerialID(String strSerialID) {
        return stageHexCfg(BeaconDevice.EDDY_INSTANCE, strSerialID, 12);
    }

    /**
     * Returns 0 when the URL can't be encoded, -1 when it is longer than MAX_EDDY_URL_LEN encoded
     * bytes, else its encoded length.
     */
    public int setCfgEddyUrl(String strUrl) {
        byte[] encodedUrl = encodeEddyUrl(strUrl);
        if (encodedUrl == null) {
            return 0;
        }
        if (encodedUrl.length > MAX_EDDY_URL_LEN) {
            return -1;
        }
        // The result is always true, so it is not checked.
        stageWriteCfg(BeaconDevice.EDDY_URL, encodedUrl);
        return encodedUrl.length;
    }

    public boolean setCfgNewLockPassword(String strPassword) {
        // Exactly 16 chars.
        if (strPassword == null || strPassword.length() != 16) {
            return false;
        }
        return stageWriteCfg(BeaconDevice.PASSWORD, strPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the staged values to the beacon and reads them back, broadcasting each step: 5 when
     * nothing is staged, 10 then 11 with a percent while writing, 12 with a percent while reading
     * back, then 6 when all read back as written, or 8 when the beacon refuses the unlock or a
     * write, or reads back another value.
     */
    public void startUploadCfgParam2Device() {
        // With nothing staged, no unlock is tried and nothing is written.
        if (mWriteCfg.isEmpty()) {
            broadcastAppChange(APP_STATUS_NOTHING_CHANGED, 0);
            return;
        }
        // Unlocks again with the current password before any write; on failure nothing is written
        // and the beacon is marked locked.
        if (!isConnected() || !mDevice.unlock(mPassword)) {
            mDeviceLocked = true;
            broadcastAppChange(APP_STATUS_READ_CHECK_FAILED, 0);
            return;
        }
        broadcastAppChange(APP_STATUS_WRITE_BEGIN, 0);
        int nStep = 0;
        // Writes go in ascending characteristic id order.
        for (Map.Entry<Integer, byte[]> entry : mWriteCfg.entrySet()) {
            // A failed write stops the upload: entries already written stay on the beacon,
            // mWriteCfg is kept and mCfgValues is not updated.
            if (!mDevice.write(entry.getKey(), entry.getValue())) {
                broadcastAppChange(APP_STATUS_READ_CHECK_FAILED, 0);
                return;
            }
            if (entry.getKey() == BeaconDevice.PASSWORD) {
                // The beacon opens with the new password from now on.
                mPassword = new String(entry.getValue(), StandardCharsets.UTF_8);
                // Saved right after the write so that the next connect unlocks with it, even if a
                // later step fails.
                SharePreferenceMgr.shareInstance(mContext).saveSingleBeaconPassword(mMacAddress, mPassword);
            }
            // Integer percent: with 3 staged values this gives 33, 66, 100.
            broadcastAppChange(APP_STATUS_WRITE_PROGRESS, ++nStep * 100 / mWriteCfg.size());
        }
        nStep = 0;
        for (Map.Entry<Integer, byte[]> entry : mWriteCfg.entrySet()) {
            // the password can't be read back
            if (entry.getKey() != BeaconDevice.PASSWORD
                    && !Arrays.equals(mDevice.read(entry.getKey()), entry.getValue())) {
                broadcastAppChange(APP_STATUS_READ_CHECK_FAILED, 0);
                return;
            }
            broadcastAppChange(APP_STATUS_READ_CHECK_PROGRESS, ++nStep * 100 / mWriteCfg.size());
        }
        // The cache changes only once every value has read back as written, so the getters then
        // show the beacon's new values.
        mCfgValues.putAll(mWriteCfg);
        mWriteCfg.clear();
        broadcastAppChange(APP_STATUS_UPLOAD_DONE, 0);
    }

    private boolean stageHexCfg(int nCharId, String strHex, int nHexLen) {
        // nHexLen is even, so each pair of digits makes one byte.
        if (strHex == null || strHex.length() != nHexLen) {
            return false;
        }
        byte[] value = new byte[nHexLen / 2];
        for (int i = 0; i < value.length; i++) {
            // Character.digit accepts either case and returns -1 for a non-hex character.
            int nHigh = Character.digit(strHex.charAt(2 * i), 16);
            int nLow = Character.digit(strHex.charAt(2 * i + 1), 16);
            if (nHigh < 0 || nLow < 0) {
                return false;
            }
            // For example "0a" gives 10.
            value[i] = (byte) ((nHigh << 4) | nLow);
        }
        return stageWriteCfg(nCharId, value);
    }

    private static String toHex(byte[] value) {
        StringBuilder strHex = new StringBuilder();
        for (byte b : value) {
            // Masked so a negative byte prints as two digits: -1 gives "ff".
            strHex.append(String.format("%02x", b & 0xff));
        }
        return strHex.toString();
    }

    /**
     * Eddystone-URL encoding: a scheme byte, then the URL with each known domain ending in one
     * byte; null for a URL with no known scheme or with a character outside 0x21..0x7e.
     */
    static byte[] encodeEddyUrl(String strUrl) {
        if (strUrl == null) {
            return null;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        int nPos = -1;
        // Stops at the first scheme that matches, so list order decides between overlapping
        // prefixes.
        for (int i = 0; i < EDDY_URL_SCHEMES.length && nPos < 0; i++) {
            if (strUrl.startsWith(EDDY_URL_SCHEMES[i])) {
                encoded.write(i);
                nPos = EDDY_URL_SCHEMES[i].length();
            }
        }
        if (nPos < 0) {
            return null;
        }
        while (nPos < strUrl.length()) {
            int nCode = 0;
            // The first expansion in list order wins, so ".com/" is taken before ".com".
            while (nCode < EDDY_URL_EXPANSIONS.length && !strUrl.startsWith(EDDY_URL_EXPANSIONS[nCode], nPos)) {
                nCode++;
            }
            if (nCode < EDDY_URL_EXPANSIONS.length) {
                encoded.write(nCode);
                nPos += EDDY_URL_EXPANSIONS[nCode].length();
            } else {
                char c = strUrl.charAt(nPos++);
                // Only 0x21..0x7e pass: no space and no non-ASCII. These codes never clash with
                // the expansion codes 0..13.
                if (c < 0x21 || c > 0x7e) {
                    return null;
                }
                encoded.write(c);
            }
        }
        // The length is not checked here; setCfgEddyUrl compares it with MAX_EDDY_URL_LEN.
        return encoded.toByteArray();
    }

    static String decodeEddyUrl(byte[] encodedUrl) {
        // The first byte picks the scheme.
        StringBuilder strUrl = new StringBuilder(EDDY_URL_SCHEMES[encodedUrl[0]]);
        for (int i = 1; i < encodedUrl.length; i++) {
            // Bytes below 14 are expansions; any other byte is a character.
            if (encodedUrl[i] < EDDY_URL_EXPANSIONS.length) {
                strUrl.append(EDDY_URL_EXPANSIONS[encodedUrl[i]]);
            } else {
                strUrl.append((char) encodedUrl[i]);
            }
        }
        return strUrl.toString();
    }
}
