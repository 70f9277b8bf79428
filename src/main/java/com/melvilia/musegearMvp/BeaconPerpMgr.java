package com.melvilia.musegearMvp;

import android.content.Context;

import java.util.HashMap;

/**
 * The beacons that the app tracks, by address; looking up one that isn't tracked, or whose link is
 * closed, connects to it.
 */
public class BeaconPerpMgr {
    private static BeaconPerpMgr sInstance;
    private Context mAppContext;
    private HashMap<String, BeaconPerperal> mTrackedPerps = new HashMap<String, BeaconPerperal>();

    private BeaconPerpMgr(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Synchronized so that two threads asking at once can't create two managers.
     */
    public static synchronized BeaconPerpMgr shareInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Keeps no context of an application that has gone.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new BeaconPerpMgr(appContext);
        }
        return sInstance;
    }

    /**
     * The same address string gives the same object while this manager lives; the key is the exact
     * string, so another letter case makes a second entry.
     */
    public BeaconPerperal getTrackByMac(String strMacAddress) {
        BeaconPerperal blePerp = mTrackedPerps.get(strMacAddress);
        if (blePerp == null) {
            blePerp = new BeaconPerperal(mAppContext, strMacAddress);
            mTrackedPerps.put(strMacAddress, blePerp);
        }
        // A closed link is reopened here, and reopening reads every value from the beacon again.
        if (!blePerp.isConnected()) {
            blePerp.connect();
        }
        return blePerp;
    }
}
