/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and a saver for
 * each key. Each getter falls back to a fixed default when its key was never saved. The template
 * values sit under fixed keys, while each beacon's password sits under a key built from a prefix
 * and that beacon's address. BeaconPerperal reads that password when it connects and saves a new
 * one once it has written it to the beacon.
 */
package com.melvilia.musegearMvp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the template of a beacon's settings, and the password that opens each
 * beacon, by its address.
 */
public class SharePreferenceMgr {
    /**
     * A beacon's password when it leaves the factory; the password screen requires 16 characters.
     */
    public static final String DEFAULT_BEACON_PASSWORD = "0000000000000000";

    /**
     * Name of the one preferences file that holds every key below.
     */
    private static final String PREF_NAME = "beacon_cfg";
    /**
     * Whether the template keys hold saved values; it reads false until saveTemplateExist(true) is
     * called.
     */
    private static final String TEMPLATE_EXIST = "template_exist";
    private static final String BEACON_NAME = "beacon_name";
    private static final String ADV_PERIOD = "adv_period";
    private static final String CONN_ENABLE = "conn_enable";
    private static final String TX_PWR = "tx_pwr";
    private static final String REF_PWR = "ref_pwr";
    private static final String BEACON_TYPE = "beacon_type";
    private static final String IBEACON_UUID = "ibeacon_uuid";
    private static final String IBEACON_MAJOR_ID = "ibeacon_major_id";
    private static final String IBEACON_MINOR_ID = "ibeacon_minor_id";
    private static final String EDDY_NAMESPACE = "eddy_namespace";
    private static final String EDDY_SERIAL = "eddy_serial";
    private static final String EDDY_URL = "eddy_url";
    private static final String COMMON_PASSWORD = "common_password";
    /**
     * The password key is this prefix followed by the address string exactly as given, so two
     * spellings of one address give two separate keys.
     */
    private static final String BEACON_PASSWORD_PREFIX = "password_";

    /**
     * One instance per application context, replaced when shareInstance is given a different one.
     */
    private static SharePreferenceMgr sInstance;
    private Context mAppContext;
    private SharedPreferences mPref;

    private SharePreferenceMgr(Context appContext) {
        mAppContext = appContext;
        // MODE_PRIVATE keeps the file to this app alone.
        mPref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceMgr shareInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Keeps no context of an application that has gone.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new SharePreferenceMgr(appContext);
        }
        return sInstance;
    }

    public boolean getTemplateExist() {
        return mPref.getBoolean(TEMPLATE_EXIST, false);
    }

    public void saveTemplateExist(boolean bExist) {
        // apply() updates the in-memory values at once and writes the file in the background. A
        // read right after sees the new value, but a process that dies before the write loses it.
        mPref.edit().putBoolean(TEMPLATE_EXIST, bExist).apply();
    }

    public String getBeaconName() {
        return mPref.getString(BEACON_NAME, "");
    }

    public void saveBeaconName(String strName) {
        mPref.edit().putString(BEACON_NAME, strName).apply();
    }

    public int getAdvPeriod() {
        // 1000 when unset, which lies inside the 100..10000 range that setCfgAdvPeriod accepts.
        return mPref.getInt(ADV_PERIOD, 1000);
    }

    public void saveAdvPeriod(int nAdvPeriod) {
        mPref.edit().putInt(ADV_PERIOD, nAdvPeriod).apply();
    }

    public boolean getConnEnable() {
        // A template that never saved this reads true.
        return mPref.getBoolean(CONN_ENABLE, true);
    }

    public void saveConnEnable(boolean bEnable) {
        mPref.edit().putBoolean(CONN_ENABLE, bEnable).apply();
    }

    public int getTxPwr() {
        // Index 0 when unset.
        return mPref.getInt(TX_PWR, 0);
    }

    public void saveTxPwr(int nTxPwr) {
        mPref.edit().putInt(TX_PWR, nTxPwr).apply();
    }

    public int getRefPwr() {
        // -59 when unset, which lies inside the -74..-44 range that setCfgRefPowr accepts.
        return mPref.getInt(REF_PWR, -59);
    }

    public void saveRefPwr(int nRefPwr) {
        mPref.edit().putInt(REF_PWR, nRefPwr).apply();
    }

    public int getBeaconType() {
        // 0x30 when unset, one of the five frame types that setCfgBeaconAdvType accepts.
        return mPref.getInt(BEACON_TYPE, 0x30);
    }

    public void saveBeaconType(int nBeaconType) {
        mPref.edit().putInt(BEACON_TYPE, nBeaconType).apply();
    }

    public String getIBeaconUUID() {
        // Empty when unset. An empty string fails the 32-character length check if it is staged as
        // a UUID.
        return mPref.getString(IBEACON_UUID, "");
    }

    public void saveIBeaconUUID(String strUUID) {
        mPref.edit().putString(IBEACON_UUID, strUUID).apply();
    }

    public String getIBeaconMajorID() {
        return mPref.getString(IBEACON_MAJOR_ID, "");
    }

    public void saveIBeaconMajorID(String strMajorID) {
        mPref.edit().putString(IBEACON_MAJOR_ID, strMajorID).apply();
    }

    public String getIBeaconMinorID() {
        return mPref.getString(IBEACON_MINOR_ID, "");
    }

    public void saveIBeaconMinorID(String strMinorID) {
        mPref.edit().putString(IBEACON_MINOR_ID, strMinorID).apply();
    }

    public String getEddyNamespace() {
        return mPref.getString(EDDY_NAMESPACE, "");
    }

    public void saveEddyNamespace(String strNamespace) {
        mPref.edit().putString(EDDY_NAMESPACE, strNamespace).apply();
    }

    public String getEddySerial() {
        return mPref.getString(EDDY_SERIAL, "");
    }

    public void saveEddySerial(String strSerial) {
        mPref.edit().putString(EDDY_SERIAL, strSerial).apply();
    }

    public String getEddyUrl() {
        return mPref.getString(EDDY_URL, "");
    }

    public void saveEddyUrl(String strUrl) {
        mPref.edit().putString(EDDY_URL, strUrl).apply();
    }

    public String getCommonBeaconPassword() {
        // Falls back to the factory password. This key is separate from the per-beacon keys, and
        // getSingleBeaconPassword never reads it.
        return mPref.getString(COMMON_PASSWORD, DEFAULT_BEACON_PASSWORD);
    }

    public void saveCommonBeaconPassword(String strPassword) {
        mPref.edit().putString(COMMON_PASSWORD, strPassword).apply();
    }

    public String getSingleBeaconPassword(String strMacAddress) {
        // An address with nothing saved gets the factory password, and BeaconPerperal.connect
        // tries that password on a beacon it hasn't written a password to.
        return mPref.getString(BEACON_PASSWORD_PREFIX + strMacAddress, DEFAULT_BEACON_PASSWORD);
    }

    public void saveSingleBeaconPassword(String strMacAddress, String strPassword) {
        // The upload calls this as soon as the password write succeeds, before the read-back. A
        // later read-back failure doesn't undo the saved password.
        mPref.edit().putString(BEACON_PASSWORD_PREFIX + strMacAddress, strPassword).apply();
    }
}
