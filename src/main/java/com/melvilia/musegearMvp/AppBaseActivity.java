package com.melvilia.musegearMvp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of every screen: the action bar shows the up button, and the menu holds the upload item
 * (menu_upload) that each screen handles in onOptionsItemSelected.
 */
public class AppBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar returns null when the theme has no action bar, so the up button is enabled
        // only when there is one.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every screen inflates menu_cfg, so each one shows the upload item and must handle or
        // ignore menu_upload.
        getMenuInflater().inflate(R.menu.menu_cfg, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button goes back; screens that must do more on it handle android.R.id.home first.
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this activity; no parent activity is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
