package com.melvilia.musegearMvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

/**
 * Single-choice list of the given strings, each shown with the given unit after it and a radio
 * button; checking a row tells the OnItemCheckListener its position.
 */
public class CfgSingleElementAdapter extends BaseAdapter {

    public interface OnItemCheckListener {
        void onItemCheck(int position);
    }

    private Context mContext;
    private String[] mEleValues;
    private String mUnit;
    /**
     * -1 means no row is checked.
     */
    private int mSelectIndex = -1;
    private OnItemCheckListener mCheckListener;

    public CfgSingleElementAdapter(Context context, String[] eleValues, String strUnit) {
        mContext = context;
        mEleValues = eleValues;
        mUnit = strUnit;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        mCheckListener = listener;
    }

    /**
     * Returns the index of the string equal to the number, or -1.
     */
    public int findEleIndexByValue(int nValue) {
        // Compares the decimal text exactly, so 1000 matches "1000" but not "01000".
        String strValue = String.valueOf(nValue);
        for (int i = 0; i < mEleValues.length; i++) {
            if (strValue.equals(mEleValues[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 clears the check; the index is not range-checked.
     */
    public void setSelectIndex(int nSelectIndex) {
        mSelectIndex = nSelectIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEleValues.length;
    }

    @Override
    public Object getItem(int i) {
        // An index past the end gives null instead of throwing.
        return i >= mEleValues.length ? null : mEleValues[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_single_element, null);
            // The listener is set once, when the row is inflated, so it reads the position from
            // the tag at click time.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A recycled row's tag holds the position last bound in getView.
                    mSelectIndex = (Integer) v.getTag();
                    if (mCheckListener != null) {
                        // The listener is told before the rows are redrawn with the new check.
                        mCheckListener.onItemCheck(mSelectIndex);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        // the row is the radio button itself
        RadioButton rdBtn = (RadioButton) view;
        // recycled rows must carry their current position
        rdBtn.setTag(i);
        rdBtn.setText(mEleValues[i] + mUnit);
        rdBtn.setChecked(mSelectIndex == i);
        return view;
    }
}
