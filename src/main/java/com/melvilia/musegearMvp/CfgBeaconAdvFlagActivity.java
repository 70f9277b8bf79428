/*
 * Lets the user pick the advertising flag, 0 or 1, from a single-choice list and returns it to the
 * calling activity. The current value arrives in the CFG_FIELD_VALUE extra and preselects the
 * matching row. Each check updates mAdvFlag. The upload menu item validates that value and
 * finishes with a result holding the field type and the new flag.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class CfgBeaconAdvFlagActivity extends AppBaseActivity 
                                      implements CfgSingleElementAdapter.OnItemCheckListener
{
    ListView mListView;
    CfgSingleElementAdapter mListViewAdapter;
    /**
     * Stays -1 until a value arrives in the intent or a row is checked, and the upload check
     * rejects -1.
     */
    int mAdvFlag = -1;
    public static String[] AdvFlagLstValue = { "0", "1" };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_cfg_beacon_single_sel);
        mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgSingleElementAdapter(this, 
                AdvFlagLstValue, "");
        mListView.setAdapter(mListViewAdapter);
        mListViewAdapter.setOnItemCheckListener(this);
        
        TextView tipView = findViewById(R.id.beaconListTips);
        tipView.setText(R.string.cfg_advflag_tip);
        
        Intent in = getIntent();
        mAdvFlag = in.getIntExtra("CFG_FIELD_VALUE", -1);
        
        int nSelPos = mListViewAdapter.findEleIndexByValue(mAdvFlag);
        mListViewAdapter.setSelectIndex(nSelPos);
    }
    
    @Override
    public void onItemCheck(int position) {
        
        if(position < AdvFlagLstValue.length) {
            // The position indexes the same string array given to the adapter, so checking the
            // second row parses "1" to 1.
            mAdvFlag = Integer.valueOf(AdvFlagLstValue[position]);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_upload:
               // Any value outside 0..1, including the initial -1, shows an error dialog and keeps
               // the screen open.
               if(mAdvFlag < 0 || mAdvFlag > 1) {
                   new AlertDialog.Builder(this).setTitle(R.string.common_error_title)
                          .setMessage(R.string.unknown)
                          .setPositiveButton(R.string.Dialog_OK, null).show();
                   break;
               }
               
               Intent in = new Intent();
               // FieldType is an enum, so it goes into the Intent as a Serializable, and the
               // result carries both the type and the value.
               in.putExtra("CFG_FIELD_TYPE", FieldType.FieldAdvFlag);
               in.putExtra("CFG_FIELD_VALUE", mAdvFlag);
               this.setResult(Activity.RESULT_OK, in);
               finish();
               
               break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
