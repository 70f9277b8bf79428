/*
 * Edits the iBeacon major ID as text and returns it lowercased with FieldType.FieldBeaconMajorID
 * in an OK result. It shares the generic input layout with the minor ID screen and sets its own
 * tip text. The upload menu item checks only the length before finishing.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class CfgBeaconMajorIDActivity extends AppBaseActivity {

    EditText mFieldEdit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cfg_ibeacon_input);
        
        mFieldEdit = findViewById(R.id.beacon_input_value);
        
        Intent in = getIntent();
        String strFieldValue = in.getStringExtra("CFG_FIELD_VALUE");
        mFieldEdit.setText(strFieldValue);
        
        TextView tipView = findViewById(R.id.beacon_input_tip);
        tipView.setText(R.string.cfg_beacon_majorid_tip);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_upload:
               
               // Lowercasing normalises letter case before the value is returned, so "0A1F" goes
               // back as "0a1f".
               String strEditValue = mFieldEdit.getText().toString().toLowerCase();
               // The check is on length alone. Exactly four characters pass, whatever they are,
               // while "123" or "12345" show the major ID format error and keep the screen open.
               if(strEditValue.length() != 4) {
                   new AlertDialog.Builder(this).setTitle(R.string.common_error_title)
                         .setMessage(R.string.IBEACON_MAJOR_FMT_ERROR)
                         .setPositiveButton(R.string.Dialog_OK, null).show();
                   break;           
               }    
      
               Intent in = new Intent();
               in.putExtra("CFG_FIELD_TYPE", FieldType.FieldBeaconMajorID);
               // The value goes back as a String and is never parsed to a number here.
               in.putExtra("CFG_FIELD_VALUE", strEditValue);
               this.setResult(Activity.RESULT_OK, in);
               finish();
               
               break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
