package com.melvilia.musegearMvp;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens BeaconDetailActivity for the beacon at -Dmac (a default address otherwise), as
 * the app is started by an Intent naming the beacon, and prints the rows that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Set with -Dmac on the test run; without it, the beacon at the default address opens with
        // its factory settings.
        Intent intent = new Intent().putExtra("BeaconPerperal.BEACON_MAC_ADDRESS",
                System.getProperty("mac", "C0:FF:EE:00:00:01"));
        BeaconDetailActivity activity = Robolectric.buildActivity(BeaconDetailActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.beaconDetailList);
        // The rows exist only after this call; before it, getChildAt gives null.
        shadowOf(list).populateItems();
        for (int i = 0; i < activity.getFieldCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.fieldName)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.fieldValue)).getText());
        }
    }
}
