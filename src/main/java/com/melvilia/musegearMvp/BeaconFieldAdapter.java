/*
 * Feeds a ListView with one row per beacon field. The adapter keeps no list of its own and reads
 * the count and items directly from the owning BeaconDetailActivity. For each row it either
 * recycles or inflates the beacon_ele_detail layout. It then shows the label from
 * BeaconFieldDesc.getFieldName and formats the value according to the descriptor's DataType.
 */
package com.melvilia.musegearMvp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvilia.musegearMvp.BeaconFieldDesc.DataType;
import com.melvilia.musegearMvp.BeaconFieldDesc.FieldType;

public class BeaconFieldAdapter extends BaseAdapter {
	
	/**
	 * The activity both supplies the field list and serves as the Context for inflating rows, so
	 * rows always reflect whatever the activity currently returns.
	 */
	private BeaconDetailActivity mContext;
	
	public BeaconFieldAdapter(BeaconDetailActivity c) {
	    mContext = c;
	}
	
	@Override
	public int getCount() {
	    return mContext.getFieldCount();
	}
	
	@Override
	public Object getItem(int position) {
	    return mContext.getField(position);
    }
	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so an id follows the slot rather than the field that sits
		// in it.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder = null; 
		// A newly inflated row stores its two TextViews in a ViewHolder kept as the view's tag. A
		// recycled row gets them back from that tag and skips findViewById.
		if (convertView == null) {	
			convertView = LayoutInflater.from(mContext).
					                      inflate(R.layout.beacon_ele_detail, null);
			holder = new ViewHolder();	
			holder.fieldName      = convertView.findViewById(R.id.fieldName);
			holder.fieldValue     = convertView.findViewById(R.id.fieldValue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		BeaconFieldDesc fieldDesc = mContext.getField(position);
		if(fieldDesc == null) {
			return null;
		}
		
		holder.fieldName.setText(fieldDesc.getFieldName());
		
        // How the value is shown depends on which setter last filled the descriptor. Ints show in
        // decimal, and hex strings get a "0x" prefix, so "1A" shows as "0x1A". Enums show their
        // mapped name. Passwords always show eight asterisks, whatever value is stored.
        BeaconFieldDesc.DataType fieldDataType = fieldDesc.getDataType();
        if(fieldDataType == DataType.DataTypeInt) {
            int fieldValue = fieldDesc.getFieldIntValue();
            holder.fieldValue.setText(String.valueOf(fieldValue));
        }
        else if(fieldDataType == DataType.DataTypeHex) {
        	String fieldValue = fieldDesc.getFieldStringValue();
        	StringBuilder resultValue = new StringBuilder();
        	resultValue.append("0x");
        	resultValue.append(fieldValue);

        	holder.fieldValue.setText(resultValue.toString());
        }
        else if(fieldDataType == DataType.DataTypeString) {
            String fieldValue = fieldDesc.getFieldStringValue();
            holder.fieldValue.setText(fieldValue);
        }
        else if(fieldDataType == DataType.DataTypeEnum) {
            String fieldValue = fieldDesc.getFieldEnumValue();
            holder.fieldValue.setText(fieldValue);
        }
        else if(fieldDataType == DataType.DataTypePassword) {
            holder.fieldValue.setText("********");
        }
		
		holder.fieldType = fieldDesc.getFieldType();
			
		return convertView;
	}

	class ViewHolder {
	    TextView fieldName;
        TextView fieldValue;
        FieldType  fieldType;
	}
}
