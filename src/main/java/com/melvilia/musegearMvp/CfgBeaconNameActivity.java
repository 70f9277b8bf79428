/*
 * Edits the beacon's device name and returns it unchanged with FieldType.FieldName in an OK
 * result. The name arrives in the CFG_FIELD_VALUE extra, and the upload menu item validates only
 * its length.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class CfgBeaconNameActivity extends AppBaseActivity {

    EditText mFieldEdit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cfg_beacon_name);
        mFieldEdit = findViewById(R.id.beacon_edit_name);
        
        Intent in = getIntent();
        String strFieldValue = in.getStringExtra("CFG_FIELD_VALUE");
        mFieldEdit.setText(strFieldValue);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_upload:
               String strEditValue = mFieldEdit.getText().toString();
               // Accepts 1 to 17 characters. An empty name or an 18-character one shows the format
               // error and leaves the screen open. Leading and trailing spaces are kept and
               // counted toward the length.
               if(strEditValue.equals("") ||(strEditValue.length() > 17)) {
                   new AlertDialog.Builder(this).setTitle(R.string.common_error_title)
                   .setMessage(R.string.BEACON_DEV_NAME_FMT_ERROR)
                   .setPositiveButton(R.string.Dialog_OK, null).show();
                   break;
               }               
               Intent in = new Intent();
               in.putExtra("CFG_FIELD_TYPE", FieldType.FieldName);
               in.putExtra("CFG_FIELD_VALUE", strEditValue);
               this.setResult(Activity.RESULT_OK, in);
               finish();
               
               break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Also reached after a validation error, so the menu item is consumed either way.
        return true;
    }
}
