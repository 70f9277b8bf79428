/*
 * Lets the user choose one of four beacon frame types from a single-choice list and returns the
 * matching numeric code. onCreate maps the code passed in to a list row. onItemCheck maps a
 * checked row back to a code in mSelBeaconType, which the upload item returns. Row 0 is 0x30, row
 * 1 is 0x10, row 2 is 0x00 and row 3 is 0x20.
 */
package com.melvilia.musegearMvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

public class CfgBeaconTypeActivity extends AppBaseActivity implements CfgSingleElementAdapter.OnItemCheckListener{

    /**
     * Code returned on upload. It is replaced in onCreate by the intent value and afterwards only
     * by onItemCheck.
     */
    int mSelBeaconType = 0x30;
    public String[] CfgLstValue = {"iBeacon","Eddy URL","Eddy UID","Eddy TLM"};
    ListView mListView;
    CfgSingleElementAdapter mListViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfg_beacon_single_sel);

        TextView tipView = findViewById(R.id.beaconListTips);
        tipView.setText(R.string.cfg_beacon_type_tip);

        mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgSingleElementAdapter(this, CfgLstValue, "");
        mListView.setAdapter(mListViewAdapter);
        mListViewAdapter.setOnItemCheckListener(this);

        Intent intent = getIntent();
        // A missing extra gives -1. Like any unrecognised code, it leaves nSelPos at 0, so the
        // first row is shown selected while mSelBeaconType still holds -1 until a row is checked.
        mSelBeaconType = intent.getIntExtra("CFG_FIELD_VALUE", -1);
        int nSelPos = 0;
        if(mSelBeaconType == 0x30)
            nSelPos = 0;
        else if(mSelBeaconType == 0x10)
            nSelPos = 1;
        else if(mSelBeaconType == 0x00)
            nSelPos = 2;
        else if(mSelBeaconType == 0x20)
            nSelPos = 3;
        mListViewAdapter.setSelectIndex(nSelPos);
    }

    @Override
    public void onItemCheck(int nPosition) {
        // The two mappings, position to code here and code to position in onCreate, must stay in
        // the same order as CfgLstValue.
        if(nPosition < CfgLstValue.length){
            // For example, checking row 2 sets 0x00. Positions at or past the array length leave
            // the previous code in place.
            if(nPosition == 0)
                mSelBeaconType = 0x30;
            else if(nPosition ==1)
                mSelBeaconType = 0x10;
            else if(nPosition ==2)
                mSelBeaconType = 0x00;
            else if(nPosition ==3)
                mSelBeaconType = 0x20;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult =  true;
        switch (item.getItemId()) {
            case R.id.menu_upload:
                Intent in = new Intent();
                in.putExtra("CFG_FIELD_TYPE" ,BeaconFieldDesc.FieldType.FieldBeaconType);
                // Returns whatever mSelBeaconType holds, so if no row was checked the caller gets
                // back the code it passed in.
                in.putExtra("CFG_FIELD_VALUE" , mSelBeaconType);
                setResult(RESULT_OK, in);
                finish();
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

}
