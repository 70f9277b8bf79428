/*
 * Shows three read-only rows of device information as title and value pairs in a list: the system
 * ID, version and model passed in by the caller. onCreate reads the three extras into
 * mSystemInfoArr in that fixed order and then attaches SystemInfoAdapter. The adapter reads the
 * same list each time a row is drawn.
 */
package com.melvilia.musegearMvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CfgBeaconSystemInfoActivity extends AppBaseActivity {

    EditText mFieldEdit;
    /**
     * Backing list for the adapter. It is filled once in onCreate before the adapter is attached,
     * so all three entries are present from the first draw.
     */
    public ArrayList<SystemInfoField> mSystemInfoArr = new ArrayList<SystemInfoField>(10);
    ListView mListView;
    SystemInfoAdapter mListViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfg_beacon_system_info);

        mFieldEdit = findViewById(R.id.beacon_edit_uuid);

        Intent intent = getIntent();
        // A missing extra yields null, which is stored as the row value and later handed to
        // setText.
        String strSystemID = intent.getStringExtra("CFG_FIELD_VALUE");
        mSystemInfoArr.add(new SystemInfoField(getString(R.string.activity_cfg_system_info_id),strSystemID));
        String strVersion = intent.getStringExtra("CFG_FIELD_VALUE1");
        mSystemInfoArr.add(new SystemInfoField(getString(R.string.activity_cfg_system_info_version),strVersion));
        String strModelID = intent.getStringExtra("CFG_FIELD_VALUE2");
        mSystemInfoArr.add(new SystemInfoField(getString(R.string.activity_cfg_system_info_model),strModelID));
        mListView = findViewById(R.id.beaconInfoListView);
        mListViewAdapter = new SystemInfoAdapter();
        mListView.setAdapter(mListViewAdapter);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;

    }

    public class SystemInfoField {
        String mInfoTitle;//信息标题
        String mInfoValue;//信息值
        SystemInfoField(String strTitle,String strValue){
            mInfoTitle = strTitle;
            mInfoValue = strValue;
        }
    }


    public class SystemInfoAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mSystemInfoArr.size();
        }

        @Override
        public Object getItem(int i) {

            // An index past the end gives null rather than an exception. A negative index is not
            // guarded and still reaches ArrayList.get.
            return i >= mSystemInfoArr.size() ? null : mSystemInfoArr.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null view means no recycled row is available. A new row is inflated, and its two
            // TextViews are cached in a ViewHolder stored as the view's tag. Recycled rows reuse
            // that holder instead of searching the layout again.
            if (view == null) {
                view = LayoutInflater.from(CfgBeaconSystemInfoActivity.this).inflate(R.layout.list_element_sysinfo, null);
                viewHolder = new ViewHolder();

                viewHolder.viewTitle = view.findViewById(R.id.system_info_title);
                viewHolder.viewValue = view.findViewById(R.id.system_info_value);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Unlike getItem, there is no bounds check here. The list view only requests indexes
            // below getCount.
            viewHolder.viewTitle.setText(mSystemInfoArr.get(index).mInfoTitle);
            viewHolder.viewValue.setText(mSystemInfoArr.get(index).mInfoValue);

            return view;
        }
        class ViewHolder {
            TextView viewTitle;
            TextView viewValue;
        }
    }
}
