/*
 * Edits a serial ID prefilled from the caller's value and, on upload, returns it tagged with
 * FieldEddySid. The text is lowercased and must be exactly 12 characters. Otherwise an error
 * dialog is shown and the screen stays open.
 */
package com.melvilia.musegearMvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class CfgBeaconUIDSeralIDActivity extends AppBaseActivity {


    EditText mFieldEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cfg_ibeacon_input);
        mFieldEdit = findViewById(R.id.beacon_input_value);


        // A missing extra gives null, which leaves the field empty.
        String strFieldValue = getIntent().getStringExtra("CFG_FIELD_VALUE");
        mFieldEdit.setText(strFieldValue);

        TextView tipView = findViewById(R.id.beacon_input_tip);
        tipView.setText(R.string.cfg_beacon_serialid_tip);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult =  true;
        switch (item.getItemId()) {
            case R.id.menu_upload:
                // 返回上个页面
                String strEditValue = mFieldEdit.getText().toString().toLowerCase();
                if(strEditValue.length() != 12){

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error_title)
                            .setMessage(R.string.beacon_serial_format_error)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show();
                    // Returning true consumes the menu event and leaves the activity open for
                    // correction.
                    return bResult;
                }
                Intent in = new Intent();
                in.putExtra("CFG_FIELD_TYPE" ,BeaconFieldDesc.FieldType.FieldEddySid);
                in.putExtra("CFG_FIELD_VALUE" , strEditValue);
                setResult(RESULT_OK, in);
                finish();
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }
}
