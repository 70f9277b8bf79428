/*
 * Edits a URL prefilled from the caller's value and, on upload, returns it tagged with
 * FieldEddyUrl. Input shorter than 3 characters shows an error dialog and keeps the screen open.
 */
package com.melvilia.musegearMvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

public class CfgBeaconUrlActivity extends AppBaseActivity {

    EditText mFieldEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cfg_beacon_url);
        mFieldEdit = findViewById(R.id.beacon_url_address);


        // A missing extra gives null, which leaves the field empty.
        String strFieldValue = getIntent().getStringExtra("CFG_FIELD_VALUE");
        mFieldEdit.setText(strFieldValue);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
            case R.id.menu_upload:
                // 返回上个页面
                String strEditValue = mFieldEdit.getText().toString();
                // The text is returned with its case unchanged, with no lowercasing. For example,
                // "ab" fails while "a.b" passes.
                if (strEditValue.length() < 3) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error_title)
                            .setMessage(R.string.EDDY_URL_FMT_ERROR)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show();
                    // Returning true consumes the event and skips finish, so the user can edit and
                    // try again.
                    return bResult;
                }
                Intent in = new Intent();
                in.putExtra("CFG_FIELD_TYPE", BeaconFieldDesc.FieldType.FieldEddyUrl);
                in.putExtra("CFG_FIELD_VALUE", strEditValue);
                setResult(RESULT_OK, in);
                finish();
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

}
