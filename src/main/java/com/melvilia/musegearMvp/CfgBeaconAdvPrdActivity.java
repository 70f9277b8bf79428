/*
 * Edits the advertising period as a number in a text field, with a list of preset values from 100
 * to 1000 ms. Checking a preset copies it into the field. The incoming period preselects its
 * preset when the lookup finds one. On upload the text is parsed, checked against the allowed
 * range and returned with FieldType.FieldAdvPeriod in an OK result.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class CfgBeaconAdvPrdActivity extends AppBaseActivity 
                                     implements CfgSingleElementAdapter.OnItemCheckListener
{

    ListView mListView;
    
    CfgSingleElementAdapter mListViewAdapter;
    EditText mFieldEdit;

    /**
     * These are presets only; the text field also accepts typed values up to 10000.
     */
    public static String[] AdvPrdLstValue = { "100", "200", "300", "400",
                                               "500", "600", "700", "800", "900", "1000"};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cfg_beacon_advprd);
        
        mFieldEdit = findViewById(R.id.beacon_edit_advPrd);
        
        Intent in = getIntent();
        int nAdvPeriod = in.getIntExtra("CFG_FIELD_VALUE", -1);
        // -1 means no period was passed, so the field is left empty.
        if(nAdvPeriod != -1)
        {
            mFieldEdit.setText(String.valueOf(nAdvPeriod));
        }
        
        mListView = findViewById(R.id.beaconUuidList);
        mListViewAdapter = new CfgSingleElementAdapter(this, 
                                                       AdvPrdLstValue, "ms");
        mListView.setAdapter(mListViewAdapter);
        mListViewAdapter.setOnItemCheckListener(this);
        
        int nSelPos = mListViewAdapter.findEleIndexByValue(nAdvPeriod);
        // Only an index other than -1 is applied. A typed period such as 1500, which has no
        // preset, therefore leaves no row selected.
        if(nSelPos != -1)
        {
           mListViewAdapter.setSelectIndex(nSelPos);
        }
    }
    
    @Override
    public void onItemCheck(int nPosition){
        
        if(nPosition < AdvPrdLstValue.length) {
           // Checking a row only fills the text field; the value sent is always whatever the field
           // holds at upload time.
           mFieldEdit.setText(AdvPrdLstValue[nPosition]);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_upload:
               String strEditValue = mFieldEdit.getText().toString();
               int nAdvPeriod;
               try {
                   nAdvPeriod = Integer.valueOf(strEditValue);
               } catch (NumberFormatException e) {
                   // non-numeric input is reported as a format error below
                   nAdvPeriod = -1;
               }
               // Accepts 100..10000 inclusive, so "100" and "10000" pass. "50", "10001" and
               // non-numeric text (mapped to -1) show the format error and keep the screen open.
               if(nAdvPeriod < 100 || nAdvPeriod > 10000) {
                   new AlertDialog.Builder(this).setTitle(R.string.common_error_title)
                          .setMessage(R.string.BEACON_ADV_PERIOD_FMT_ERROR)
                          .setPositiveButton(R.string.Dialog_OK, null).show();
                   break;            
               }
               
               Intent in = new Intent();
               in.putExtra("CFG_FIELD_TYPE", FieldType.FieldAdvPeriod);
               in.putExtra("CFG_FIELD_VALUE", nAdvPeriod);
               this.setResult(Activity.RESULT_OK, in);
               finish();
               break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
