/*
 * Lets the user pick or type a transmit power in dBm and returns it to the caller. onCreate builds
 * a fixed list of power levels whose top entry depends on the maximum passed in. It fills the edit
 * field with the current power and marks the matching row. Tapping a row's radio button goes
 * through TxPwrFieldAdapter, which records the selected index, copies that row's power into the
 * edit field via onItemChecked and redraws the list. On upload, the edit field, not the list
 * selection, is parsed, range-checked and returned.
 */
package com.melvilia.musegearMvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CfgBeaconTxPwrActivity extends AppBaseActivity {
    EditText mFieldEdit;

    //元素属性
    public class PowerElement {
        public int mTxPower;
        public String mPowerDesc;

        public PowerElement(int nPower, String strPowerDesc) {
            this.mTxPower = nPower;
            this.mPowerDesc = strPowerDesc;
        }
    }

    /**
     * Upper limit of the accepted power; the lower limit of -20 is fixed in onOptionsItemSelected.
     * It defaults to 4 and is overwritten from the intent in onCreate.
     */
    int mMaxTxPower = 4;
    /**
     * Rows in display order, highest power first. The adapter's row index is an index into this
     * list.
     */
    public ArrayList<PowerElement> PowerLstValue = new ArrayList<PowerElement>(10);
    ListView mListView;
    TxPwrFieldAdapter mListViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cfg_beacon_txpwr);

        mFieldEdit = findViewById(R.id.beacon_edit_tx_pwr);

        Intent intent = getIntent();
        // A missing extra gives 0, which matches the 0 dBm row at index 1.
        int nTxPower = intent.getIntExtra("CFG_FIELD_VALUE", 0);
        mMaxTxPower = intent.getIntExtra("CFG_FIELD_VALUE1", 4);
        //add the default value
        PowerElement powerEle;
        // A maximum of 5 makes the first row 5 dBm. Any other value, including the default 4,
        // makes it 4 dBm.
        if (mMaxTxPower == 5) {
            powerEle = new PowerElement(5, getString(R.string.cfg_tx_pwr_5dBm_tip));
        } else {
            powerEle = new PowerElement(4, getString(R.string.cfg_tx_pwr_4dBm_tip));
        }
        PowerLstValue.add(powerEle);

        PowerLstValue.add(new PowerElement(0, getString(R.string.cfg_tx_pwr_0dBm_tip)));
        PowerLstValue.add(new PowerElement(-4, getString(R.string.cfg_tx_pwr_neg4dBm_tip)));
        PowerLstValue.add(new PowerElement(-8, getString(R.string.cfg_tx_pwr_neg8dBm_tip)));
        PowerLstValue.add(new PowerElement(-12, getString(R.string.cfg_tx_pwr_neg12dBm_tip)));
        PowerLstValue.add(new PowerElement(-16, getString(R.string.cfg_tx_pwr_neg16dBm_tip)));
        PowerLstValue.add(new PowerElement(-20, getString(R.string.cfg_tx_pwr_neg20dBm_tip)));

        // The field is filled before the list is built, so upload has a value even if no row is
        // ever tapped.
        mFieldEdit.setText(String.valueOf(nTxPower));


        mListView = findViewById(R.id.beaconTxPowerList);
        mListViewAdapter = new TxPwrFieldAdapter();
        mListView.setAdapter(mListViewAdapter);

        // A current power that is not in the list, e.g. -10, leaves mSelectIndex at -1, so no
        // radio is checked while the edit field still shows -10.
        int nSelPos = mListViewAdapter.findIndexByValue(nTxPower);
        if (nSelPos != -1) {
            mListViewAdapter.setSelectedIndex(nSelPos);
        }
    }

    /**
     * Called from the radio click listener. Positions at or past the end of the list are ignored.
     */
    public void onItemChecked(int position) {

        if (position < PowerLstValue.size()) {
            mFieldEdit.setText(String.valueOf(PowerLstValue.get(position).mTxPower));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
            case R.id.menu_upload:
                // 返回上个页面
                String strEditValue = mFieldEdit.getText().toString();

                int nTxPower;
                try {
                    // The text may have been typed freely, so any integer in range is accepted,
                    // not only the listed levels. For example, "-8" gives -8, while "" or "abc"
                    // throw and become Integer.MIN_VALUE.
                    nTxPower = Integer.valueOf(strEditValue);
                } catch (NumberFormatException e) {
                    // not a number: treated as out of range
                    nTxPower = Integer.MIN_VALUE;
                }
                // With a maximum of 5, values from -20 to 5 pass. A value such as -21 or 6 shows
                // the error dialog and returns true without finishing.
                if (nTxPower < -20 || nTxPower > mMaxTxPower) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.common_error_title)
                            .setMessage(R.string.BEACON_ADV_Pwr_lvls_ERROR)
                            .setPositiveButton(R.string.Dialog_OK, null)
                            .show();
                    return bResult;
                }
                Intent in = new Intent();
                in.putExtra("CFG_FIELD_TYPE", BeaconFieldDesc.FieldType.FieldTxPower);
                in.putExtra("CFG_FIELD_VALUE", nTxPower);
                setResult(RESULT_OK, in);
                finish();
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }


    public class TxPwrFieldAdapter extends BaseAdapter {
        /**
         * Index of the checked row, or -1 when none. It is changed by setSelectedIndex and by the
         * radio click listener.
         */
        int mSelectIndex = -1;

        /**
         * Returns the first row whose power equals the value, or -1 if none matches.
         */
        int findIndexByValue(int nPowerValue) {
            for (int i = 0; i < PowerLstValue.size(); i++) {
                if (nPowerValue == PowerLstValue.get(i).mTxPower) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return PowerLstValue.size();
        }

        @Override
        public Object getItem(int i) {

            return i >= PowerLstValue.size() ? null : PowerLstValue.get(i);
        }

        void setSelectedIndex(int nSelectedIndex) {
            mSelectIndex = nSelectedIndex;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TxPwrViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(CfgBeaconTxPwrActivity.this).inflate(R.layout.list_tx_pwr_element, null);
                viewHolder = new TxPwrViewHolder();

                viewHolder.txPower = view.findViewById(R.id.field_tx_power);
                viewHolder.powerDesc = view.findViewById(R.id.field_tx_power_desc);
                viewHolder.rdBtn = view.findViewById(R.id.radio_uuid_btn);

                view.setTag(viewHolder);
                // 为单选按钮添加事件
                viewHolder.rdBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 重新设置被选中的radiobutton位置
                        mSelectIndex = (Integer) v.getTag();
                        // Order matters: the index is stored, the field is updated, then
                        // notifyDataSetChanged makes every visible radio re-check itself against
                        // mSelectIndex, so only one stays checked.
                        onItemChecked(mSelectIndex);
                        // 刷新列表
                        notifyDataSetChanged();

                    }
                });

            } else {
                viewHolder = (TxPwrViewHolder) view.getTag();
            }
            // recycled rows must carry their current position
            viewHolder.rdBtn.setTag(i);

            if (i < PowerLstValue.size()) {
                viewHolder.txPower.setText(String.valueOf(PowerLstValue.get(i).mTxPower) + "dBm");
                viewHolder.powerDesc.setText(PowerLstValue.get(i).mPowerDesc);
            }
            // Both branches are needed because a recycled view may still hold the checked state of
            // the row it showed before.
            if (mSelectIndex == i) {
                viewHolder.rdBtn.setChecked(true);
            } else {
                viewHolder.rdBtn.setChecked(false);
            }

            return view;
        }

        class TxPwrViewHolder {
            TextView txPower;
            TextView powerDesc;
            RadioButton rdBtn;
        }
    }
}
