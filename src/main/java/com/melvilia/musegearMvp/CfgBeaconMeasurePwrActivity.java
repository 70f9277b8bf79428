/*
 * Edits the measured power value, prefilled from the CFG_FIELD_VALUE extra. It returns the value
 * as an int with FieldType.FieldMeasurePwr, but only when the value falls within the allowed
 * range.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class CfgBeaconMeasurePwrActivity extends AppBaseActivity {
    
    EditText mFieldEdit;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cfg_beacon_meapwr);
        mFieldEdit = findViewById(R.id.beacon_measure_power);
            
        Intent in = getIntent();
        // -59 is shown when no value was passed in the intent.
        int nMeasurePwr = in.getIntExtra("CFG_FIELD_VALUE", -59);
        mFieldEdit.setText(String.valueOf(nMeasurePwr));
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        
            case R.id.menu_upload:
               int nCfgValue;
               try {
                   // Integer.valueOf accepts a leading minus sign, so "-59" parses. Empty or
                   // non-numeric text throws and becomes 0.
                   nCfgValue = Integer.valueOf(mFieldEdit.getText().toString());
               } catch (NumberFormatException e) {
                   // non-numeric input is reported as a range error below
                   nCfgValue = 0;
               }
               // The accepted range is -74..-44 inclusive, so -74 and -44 pass. -75, -43 and the 0
               // used for unparsable input show the error and keep the screen open.
               if(nCfgValue < -74 || nCfgValue > -44) {
                   
                   new AlertDialog.Builder(this).setTitle(R.string.common_error_title)
                       .setMessage(R.string.cfg_tx_measure_pwr_set_error)
                       .setPositiveButton(R.string.Dialog_OK, null).show();
                   
                   break;
               }
               
               Intent in = new Intent();
               in.putExtra("CFG_FIELD_TYPE", FieldType.FieldMeasurePwr);
               in.putExtra("CFG_FIELD_VALUE", nCfgValue);
               this.setResult(Activity.RESULT_OK, in);
               finish();
               
            break;
            
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the menu event as handled, even when validation failed and the
        // screen stays open.
        return true;
    }
}
