/*
 * Stand-in for the beacon itself: a Bluetooth LE device that these machines lack. It is the beacon
 * at one address, reached through BeaconPerperal: it keeps its settings as characteristics (factory
 * values the first time an address is reached), answers reads and writes of them, checks the lock
 * password, rings, and can drop the link. Its public fields let the start and the tests place a
 * beacon's state.
 */
package com.melvilia.musegearMvp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class BeaconDevice {

    /**
     * Called when the beacon drops the link.
     */
    public interface LinkListener {
        void onLinkLost();
    }

    // The beacon's characteristics; PASSWORD can be written, never read.
    public static final int NAME = 0;
    public static final int ADV_PERIOD = 1;        // 2 bytes, big endian, ms
    public static final int ADV_FLAG = 2;          // 1: connectable
    public static final int TX_POWER_LEVELS = 3;   // 4 levels in dBm
    public static final int TX_POWER_INDEX = 4;    // index of the level in use
    public static final int REF_POWER = 5;         // measured power in dBm
    public static final int ADV_TYPE = 6;          // 0x30 iBeacon, 0x10 URL, 0x00 UID, 0x20 TLM
    public static final int IBEACON_UUID = 7;
    public static final int MAJOR_ID = 8;
    public static final int MINOR_ID = 9;
    public static final int EDDY_NAMESPACE = 10;
    public static final int EDDY_INSTANCE = 11;
    public static final int EDDY_URL = 12;         // Eddystone-URL encoded
    public static final int SYSTEM_ID = 13;
    public static final int VERSION = 14;
    public static final int MODEL = 15;
    public static final int ALARM_SUPPORT = 16;    // 1: the beacon can ring
    public static final int PASSWORD = 17;
    public static final int CHAR_COUNT = 18;

    private static final HashMap<String, BeaconDevice> sDevices = new HashMap<String, BeaconDevice>();

    public final HashMap<Integer, byte[]> chars = new HashMap<Integer, byte[]>();
    public String password = "0000000000000000";
    /**
     * A faulty beacon: it acknowledges writes of its settings but keeps the old values.
     */
    public boolean writeLost = false;
    private boolean mRinging = false;
    private boolean mUnlocked = false;
    private LinkListener mLink;

    private BeaconDevice() {
        chars.put(NAME, ascii("Beacon"));
        chars.put(ADV_PERIOD, new byte[] {0x03, (byte) 0xe8});
        chars.put(ADV_FLAG, new byte[] {1});
        chars.put(TX_POWER_LEVELS, new byte[] {-20, -12, 0, 4});
        chars.put(TX_POWER_INDEX, new byte[] {2});
        chars.put(REF_POWER, new byte[] {-59});
        chars.put(ADV_TYPE, new byte[] {0x30});
        chars.put(IBEACON_UUID, new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff});
        chars.put(MAJOR_ID, new byte[] {0x00, 0x01});
        chars.put(MINOR_ID, new byte[] {0x00, 0x02});
        chars.put(EDDY_NAMESPACE, new byte[] {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef, 0x01, 0x23});
        chars.put(EDDY_INSTANCE, new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x01});
        // "https://www." + "example" + ".com"
        chars.put(EDDY_URL, new byte[] {0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07});
        chars.put(SYSTEM_ID, new byte[] {0x01, 0x02, 0x03, (byte) 0xff, (byte) 0xfe, 0x04, 0x05, 0x06});
        chars.put(VERSION, ascii("1.0"));
        chars.put(MODEL, ascii("Beacon stand-in"));
        chars.put(ALARM_SUPPORT, new byte[] {1});
    }

    private static byte[] ascii(String strText) {
        return strText.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The beacon at this address; the first time an address is reached its beacon is new.
     */
    public static synchronized BeaconDevice at(String strMacAddress) {
        BeaconDevice device = sDevices.get(strMacAddress);
        if (device == null) {
            device = new BeaconDevice();
            sDevices.put(strMacAddress, device);
        }
        return device;
    }

    public void connect(LinkListener listener) {
        mLink = listener;
        mUnlocked = false;
    }

    public void disconnect() {
        mLink = null;
    }

    /**
     * The beacon goes out of range: the link drops and the connected side is told.
     */
    public void dropLink() {
        LinkListener link = mLink;
        mLink = null;
        if (link != null) {
            link.onLinkLost();
        }
    }

    public boolean unlock(String strPassword) {
        mUnlocked = mLink != null && password.equals(strPassword);
        return mUnlocked;
    }

    /**
     * A copy of the characteristic's value; null for one that can't be read.
     */
    public byte[] read(int nCharId) {
        byte[] value = chars.get(nCharId);
        return value == null ? null : value.clone();
    }

    /**
     * Refused unless the link is up and the beacon is unlocked.
     */
    public boolean write(int nCharId, byte[] value) {
        if (mLink == null || !mUnlocked) {
            return false;
        }
        if (nCharId == PASSWORD) {
            password = new String(value, StandardCharsets.UTF_8);
        } else if (!writeLost) {
            chars.put(nCharId, value.clone());
        }
        return true;
    }

    /**
     * Starts or stops the ringing; false when the link is down or the beacon has no alarm.
     */
    public boolean ring(boolean bOn) {
        if (mLink == null || chars.get(ALARM_SUPPORT)[0] == 0) {
            return false;
        }
        mRinging = bOn;
        return true;
    }

    public boolean isRinging() {
        return mRinging;
    }
}
