/*
 * Collects a new password twice and, on the upload menu item, returns it to the calling activity
 * tagged with the password field type. The confirmation must be exactly 16 characters and both
 * entries must match. Otherwise an error dialog is shown and the screen stays open.
 */
package com.melvilia.musegearMvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

public class CfgBeaconPasswordActivity extends AppBaseActivity {

    /**
     * First entry. Its text is the value placed in the result once both checks pass.
     */
    EditText mFieldEditPwd;
    EditText mFieldNewPwdCfm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cfg_newpassword);
        mFieldEditPwd = findViewById(R.id.beacon_new_pwd);
        mFieldNewPwdCfm = findViewById(R.id.beacon_new_confirm_pwd);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
            case R.id.menu_upload:
                // 返回上个页面
                String strEditValue = mFieldEditPwd.getText().toString();
                String strPwdCfm = mFieldNewPwdCfm.getText().toString();
                // Only the confirmation's length is tested here, but the equality check that
                // follows forces the returned first entry to 16 characters too. For example, 15
                // characters fail here, and 16 matching characters pass both checks.
                if(strPwdCfm.length() != 16){

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error_title)
                            .setMessage(R.string.password_length_error)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show();
                    // Returning true consumes the menu event without calling finish, so the user
                    // can correct the input.
                    return bResult;
                }else if(strPwdCfm.equals(strEditValue) == false){

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error_title)
                            .setMessage(R.string.password_not_equal)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show();
                    return bResult;
                }
                Intent in = new Intent();
                in.putExtra("CFG_FIELD_TYPE", BeaconFieldDesc.FieldType.FieldPassword);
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
