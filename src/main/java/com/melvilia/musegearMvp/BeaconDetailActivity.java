/*
 * Edits the configuration of one beacon, found by the MAC address in the launching intent, as a
 * list of rows kept in mFieldArray. onCreate looks up the peripheral, fills the rows from its
 * current values and registers a receiver for its broadcasts. Tapping a row opens an editor
 * activity seeded with that row's value, and onActivityResult writes the returned value back into
 * the matching row. The upload menu item copies the rows into the peripheral and starts the
 * upload, whose progress, result or disconnection then arrive through mGattUpdateReceiver. The
 * footer buttons save the rows to a template in SharePreferenceMgr or rebuild the rows from it;
 * the beacon-type row separates fixed rows from rows rebuilt whenever the type changes.
 */
package com.melvilia.musegearMvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Serves as the click listener for the footer template buttons and the back image button, and as
 * the item listener for the rows. The list shows the rows in mFieldArray order, so a list position
 * is also an index into that array.
 */
public class BeaconDetailActivity extends AppBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private static final String LOG_TAG = "BeaconDetails";
	
    //used for set cfg value parameter
    public final static String CFG_FIELD_TYPE = "CFG_FIELD_TYPE";
    /**
     * Intent extra key that carries a row's current value to an editor activity and carries the
     * edited value back in its result.
     */
    public final static String CFG_FIELD_VALUE = "CFG_FIELD_VALUE";
    /**
     * Extra keys for additional values: the TX power editor gets one through CFG_FIELD_VALUE1, and
     * the device info screen gets two more through both keys.
     */
    public final static String CFG_FIELD_VALUE1 = "CFG_FIELD_VALUE1";
    public final static String CFG_FIELD_VALUE2 = "CFG_FIELD_VALUE2";
    //A invalid config value
    public final static int INVALID_CFG_VALUE = -1;
	
    /**
     * Shared manager instance; it is used only in onCreate, to find the peripheral for
     * mDeviceAddress.
     */
    private BeaconPerpMgr mBluetoothLeService;
    /**
     * The peripheral being configured. updateViewFromPerp reads its values into rows, and
     * updateViewToPerp writes rows back into it before an upload.
     */
    BeaconPerperal mBlePerp;
    /**
     * Rows in display order: name, advertising period, advertising flag, TX power, measured power,
     * an optional alarm row, the beacon type, the type-dependent rows, then password and device
     * info. The capacity of 10 is only the starting size; the list grows as needed.
     */
    private ArrayList<BeaconFieldDesc> mFieldArray = new ArrayList<BeaconFieldDesc>(10);
    /**
     * Filters incoming broadcasts to this device, keys the stored per-device password and is
     * handed to the alarm editor.
     */
    private String mDeviceAddress;
    /**
     * Created once and reused. It is shown when an upload starts and dismissed on upload done,
     * read-check failure, nothing changed or disconnection.
     */
    private UploadDialog mUpdateDialog;
    
    private ListView mListView;
    /**
     * Built with this activity as its context.
     */
    private BeaconFieldAdapter mListViewAdapter;
    
	/**
	 * Preference store for the template values, the advertising period and the per-device password
	 * compared during upload.
	 */
	private SharePreferenceMgr mPrefCfg;
	//true from onCreate until the receiver is unregistered, by the up button or at destroy
	private boolean mReceiverRegistered;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	setContentView(R.layout.beacon_detail_config);
    	
		final Intent intent = getIntent();
        // The MAC address both selects the peripheral and filters broadcasts in
        // mGattUpdateReceiver.
        mDeviceAddress = intent.getStringExtra(BeaconPerperal.BEACON_MAC_ADDRESS);
        mBluetoothLeService = BeaconPerpMgr.shareInstance(this);
    	mPrefCfg = SharePreferenceMgr.shareInstance(this);
        mBlePerp = mBluetoothLeService.getTrackByMac(mDeviceAddress);
        
        mUpdateDialog = new UploadDialog(this);
        
        //init list view
        mListView = findViewById(R.id.beaconDetailList);
        
        //set footplate view
		View footView = LayoutInflater.from(this).inflate(R.layout.beacon_template, null);
		//add event listener for button at template
		footView.findViewById(R.id.buttonSaveAsTemplate).setOnClickListener(this);
		footView.findViewById(R.id.buttonLoadTemplate).setOnClickListener(this);
        
		//currently, footplate view must be added before set adapter
        mListView.addFooterView(footView);
        mListViewAdapter = new BeaconFieldAdapter(this);
        //bind list view with adapter
        mListView.setAdapter(mListViewAdapter);
		//add event listener for item
        mListView.setOnItemClickListener(this);

        // The flag set next lets onDestroy skip a second unregister. Unregistering a receiver that
        // is not registered makes Android throw IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        mReceiverRegistered = true;
    	//must be executed after the list view is initialized
		updateViewFromPerp();
    }
    
    /**
     * Shows a dialog with only an OK button, and OK closes this screen. It is reached only when
     * the receiver sees a connected-to-disconnected transition.
     */
    private void showDisconnectDlg() {
    	// show a popup dialog
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.disconnect_notice));
		dlg.setMessage(getString(R.string.disconnection_description));
		dlg.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	BeaconDetailActivity.this.finish();
            }
        });
		dlg.show();
    }
    
    //update value from perp to UI
    public void updateViewFromPerp() {
    	// Rebuilds every row from the peripheral. Clearing first keeps repeated calls, such as
    	// those after upload done or read done, from duplicating rows. Any edits not yet uploaded
    	// are replaced by the peripheral's values.
    	mFieldArray.clear();
    	BeaconFieldDesc beaconField;
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldStringValue(BeaconFieldDesc.FieldType.FieldName, mBlePerp.getCfgBeaconName());
    	mFieldArray.add(beaconField);
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldAdvPeriod, mBlePerp.getCfgAdvPeriod());
    	mFieldArray.add(beaconField);  
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldAdvFlag, mBlePerp.getCfgBeaconAdvFlag());
    	mFieldArray.add(beaconField);  
    	
    	int nPowerIndex;
    	int nTxPower;
        beaconField = new BeaconFieldDesc(this);
        // The row holds the power value at the current power index, not the index itself.
        // updateViewToPerp writes the edited value back to the same index.
        nPowerIndex = mBlePerp.getCfgBeaconTxPowerIdx();
        nTxPower = mBlePerp.getCfgBeaconTxPower(nPowerIndex);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldTxPower, nTxPower);
    	mFieldArray.add(beaconField);    
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldMeasurePwr, mBlePerp.getRefrencePower());
    	mFieldArray.add(beaconField);    
    	
    	// The alarm row exists only on devices that support it. Its value 0 is never read, because
    	// its editor receives the MAC address instead.
    	if(mBlePerp.isDevSupportAlarm()) {
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldBeaconAlarm, 0);
        	mFieldArray.add(beaconField);  
    	}
    	
        beaconField = new BeaconFieldDesc(this);
        // The type row must come after every fixed row, because removeBeaconTypeLaterFieldContent
        // deletes everything after it.
        beaconField.setFieldEnumValue(BeaconFieldDesc.FieldType.FieldBeaconType, mBlePerp.getCfgBeaconAdvType()); 
    	mFieldArray.add(beaconField);
    	
    	//fields depending on the beacon type; if the type is changed, this function will be recalled
    	addBeaconTypeLaterField();
    	
    	// The adapter must be told after each rebuild, or the list keeps showing the old rows.
    	mListViewAdapter.notifyDataSetChanged();
    }
    
    /**
     * Linear scan that returns the first row of the given type, or null when there is none.
     */
    private BeaconFieldDesc getFieldByType(BeaconFieldDesc.FieldType fieldType) {
    	for(int i = 0; i < mFieldArray.size(); i++) {
    		if(fieldType == mFieldArray.get(i).getFieldType()) {
    			return mFieldArray.get(i);
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Deletes every row after the beacon-type row. With 11 rows and the type at index 5, nFieldIdx
     * becomes 6 and five rows are removed, leaving six. Without a type row, the loop ends at size,
     * the increment makes it size+1, and nothing is removed.
     */
    private void removeBeaconTypeLaterFieldContent() {
    	int nFieldIdx = 0;
    	for(nFieldIdx = 0; nFieldIdx < mFieldArray.size(); nFieldIdx++) {
    		if (BeaconFieldDesc.FieldType.FieldBeaconType == mFieldArray.get(nFieldIdx).getFieldType()) {
        		break;
    		}
    	}
    	
    	//until the last item, delete this item
    	nFieldIdx++;
    	// Removing at the same index each time works because later rows shift down after each
    	// removal.
    	while(mFieldArray.size() > nFieldIdx) {
    		mFieldArray.remove(nFieldIdx);
    	}
    }
    
    /**
     * Appends the rows that depend on the type row's current value, then password and device info.
     * It is called on every full rebuild and by onActivityResult when the type changes. The
     * type-dependent values come from the peripheral, so rows edited for a previous type are not
     * carried over.
     */
    public void addBeaconTypeLaterField() {
    	//used to remove previous field
    	removeBeaconTypeLaterFieldContent();
    	
    	BeaconFieldDesc beaconField;
    	//get current beacon type
    	BeaconFieldDesc beaconTypeField = getFieldByType(BeaconFieldDesc.FieldType.FieldBeaconType);
    	// Without a type row, nothing is appended, not even the password or device info rows.
    	if (beaconTypeField == null) {
    		return;
    	}
    	
    	// A type value not matched below adds no type-dependent rows, only password and device
    	// info.
    	int nBeaconType = beaconTypeField.getFieldIntValue();
    	if (nBeaconType == 0x10) { //eddy url type
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldStringValue(BeaconFieldDesc.FieldType.FieldEddyUrl, mBlePerp.getCfgEddyUrl()); 
        	mFieldArray.add(beaconField);
    	} else if(nBeaconType == 0x0) {		//eddy uid type
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldEddyNid, mBlePerp.getCfgEddyNamespaceID()); 
        	mFieldArray.add(beaconField);
        	
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldEddySid, mBlePerp.getCfgEddySerialID()); 
        	mFieldArray.add(beaconField); 
        	
    	} else if(nBeaconType == 0x30) {	 //iBeacon
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconUUID, mBlePerp.getCfgIBeaconUUID()); 
        	mFieldArray.add(beaconField);
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconMajorID, mBlePerp.getCfgMajorID()); 
        	mFieldArray.add(beaconField);
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconMinorID, mBlePerp.getCfgMinorID()); 
        	mFieldArray.add(beaconField);
    	}
    	
    	//device password
        beaconField = new BeaconFieldDesc(this);
        // The password comes from the peripheral here, while loadConfigParamFromDB uses the common
        // template password.
        beaconField.setFieldPassStringValue(BeaconFieldDesc.FieldType.FieldPassword, mBlePerp.getCfgPassword()); 
    	mFieldArray.add(beaconField);
        
        beaconField = new BeaconFieldDesc(this);
        // Placeholder row with an empty value; tapping it shows system ID, version and model read
        // from the peripheral at click time.
        beaconField.setFieldStringValue(BeaconFieldDesc.FieldType.FieldDeviceInfo, ""); 
    	mFieldArray.add(beaconField);
    }
    
    /**
     * Same search as getFieldByType: the first row of the given type, or null.
     */
    public BeaconFieldDesc getAttributeByName(BeaconFieldDesc.FieldType fieldType) {
    	BeaconFieldDesc fieldDesc;
    	for(int i = 0; i < mFieldArray.size(); i++) {
    		fieldDesc = mFieldArray.get(i);
    		if(fieldDesc.getFieldType() == fieldType) {
    			return fieldDesc;
    		}
    	}
    	return null;
    }
    
    //used to refresh UI value to perp value
    public void updateViewToPerp() { 
    	// Copies the rows into the peripheral in a fixed order and stops at the first setter that
    	// rejects its value, after showing an error dialog. Setters already called in this pass
    	// are not undone here. The upload starts only when every check passes and the device is
    	// not locked.
    	mBlePerp.clearForWriteCfg();
    	
    	BeaconFieldDesc fieldDesc;
    	//update beacon name
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldName);
    	if (fieldDesc != null) {
			// A false result means the name was rejected, and nothing later in this method runs.
			if(false == mBlePerp.setCfgBeaconName(fieldDesc.getFieldStringValue())) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.common_error_title)
				.setMessage(R.string.BEACON_DEV_NAME_FMT_ERROR)
				.setPositiveButton(R.string.Dialog_OK, null)
				.show();
				return ;
			}
    	}
    	
    	//update advertise period
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldAdvPeriod);
    	if (fieldDesc != null) {
    		//save local
    		mPrefCfg.saveAdvPeriod(fieldDesc.getFieldIntValue());
    		if(false == mBlePerp.setCfgAdvPeriod(fieldDesc.getFieldIntValue())) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.common_error_title)
				.setMessage(R.string.BEACON_ADV_PERIOD_FMT_ERROR)
				.setPositiveButton(R.string.Dialog_OK, null)
				.show();
				return ;
			}
    	}
    	
    	//update advertise flag
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldAdvFlag);
    	if (fieldDesc != null) {
    		// The flag, TX power and measured power setters return no result that is checked, so
    		// these three never stop the upload.
    		mBlePerp.setCfgBeaconAdvFlag(fieldDesc.getFieldIntValue());
    	}
    	
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldTxPower);
    	if (fieldDesc != null) {
    		int nPowerIdx = mBlePerp.getCfgBeaconTxPowerIdx();
    		// The cast keeps only the low 8 bits, so values outside -128..127 wrap; for example,
    		// 200 becomes -56.
    		mBlePerp.setCfgBeaconTxPowerLvls(nPowerIdx, (byte) fieldDesc.getFieldIntValue());
    	}
    	
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldMeasurePwr);
    	if (fieldDesc != null) {
    		mBlePerp.setCfgRefPowr((byte) fieldDesc.getFieldIntValue());
    	}

    	//update field type
    	boolean bySetResult;
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconType);
    	if (fieldDesc != null) {
    		int nBeaconType = fieldDesc.getFieldIntValue();
    		// The type is set before its own fields. Only the fields for the chosen type are
    		// written, and a missing row is skipped without error.
    		mBlePerp.setCfgBeaconAdvType(nBeaconType);
    		if (nBeaconType == 0x30) {		//iBeacon
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconUUID);
    	    	if (fieldDesc != null) {
    				bySetResult = mBlePerp.setCfgIBeaconUUID(fieldDesc.getFieldStringValue());
    				if(false == bySetResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.IBEACON_UUID_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
        	    	}
    	    	}
    	    	
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconMajorID);
    	    	if (fieldDesc != null) {
    				bySetResult = mBlePerp.setCfgMajorID(fieldDesc.getFieldStringValue());
    				if(false == bySetResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.IBEACON_MAJOR_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
        	    	}
    	    	}
    	    	
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconMinorID);
    	    	if (fieldDesc != null) {
    				bySetResult = mBlePerp.setCfgMinorID(fieldDesc.getFieldStringValue());
    				if(false == bySetResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.IBEACON_MINOR_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
        	    	}
    	    	}
    	    	
    		} else if (nBeaconType == 0x0) {	///uid type
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddyNid);
    	    	if (fieldDesc != null) {
    				bySetResult = mBlePerp.setCfgEddyNamespaceID(fieldDesc.getFieldStringValue());
    				if(false == bySetResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.EDDY_NAMESPACE_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
        	    	}
    	    	}
    	    	
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddySid);
    	    	if (fieldDesc != null) {
    				bySetResult = mBlePerp.setCfgEddySerialID(fieldDesc.getFieldStringValue()) ;
    				if(false == bySetResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.EDDY_SERIAL_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
        	    	}
    	    	}
    			
    		} else if (nBeaconType == 0x10) { //url type
    			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddyUrl);
    	    	if (fieldDesc != null) {	 //if url is error, will stop send
    				// An int result: 0 and -1 each stop the upload with its own message. Any other
    				// value lets the upload continue.
    				int nResult = mBlePerp.setCfgEddyUrl(fieldDesc.getFieldStringValue());
    				if(0 == nResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.EDDY_URL_FMT_ERROR)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
    				}else if(-1 == nResult) {
        				new AlertDialog.Builder(this)
        				.setTitle(R.string.common_error_title)
        				.setMessage(R.string.EDDY_URL_FMT_LEN_18)
        				.setPositiveButton(R.string.Dialog_OK, null)
        				.show();
        				return ;
    				}
    	    	}
    		}
    	}
    	
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldPassword);
    	if (fieldDesc != null) {
    		String strNewPassword = fieldDesc.getFieldStringValue();
    		// The new password is staged only when it differs from the one stored for this MAC, so
    		// an unchanged password is not sent again.
    		String strOldPassword = mPrefCfg.getSingleBeaconPassword(mDeviceAddress);
    		if (!strOldPassword.equals(strNewPassword)) {
        		mBlePerp.setCfgNewLockPassword(strNewPassword);	
    		}
    	}
    	
		//refuse to write while the device is locked
		if(mBlePerp.isDeviceLocked()){
			// This check runs after every setter, so the values are already staged in the
			// peripheral even when the write is refused.
			new AlertDialog.Builder(this)
			.setTitle(R.string.common_error_title)
			.setMessage(R.string.write_error_dev_unlocked)
			.setPositiveButton(R.string.Dialog_OK, null)
			.show();
			return ;
		}
		
		//invoke perp upload function
		mBlePerp.startUploadCfgParam2Device();
		
		//show dialog
		mUpdateDialog.show();
		// The unlock text is temporary. The receiver replaces it and sets the percentage when the
		// write begins and as progress arrives.
		mUpdateDialog.setPercentText(getString(R.string.upload_unlock_for_write));
    }
    
    
    /**
     * Row count, which excludes the footer view.
     */
    public int getFieldCount() {
    	return mFieldArray.size();
    }
    
    /**
     * Returns null for an index at or beyond the end, such as the footer's position. A negative
     * index would make ArrayList.get throw IndexOutOfBoundsException.
     */
    public BeaconFieldDesc getField(int nFieldIndex) {
    	return nFieldIndex < mFieldArray.size() ? mFieldArray.get(nFieldIndex) : null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRetValue = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Unregistered before the connection is closed, so its closing shows no disconnect
            // dialog; every other way out unregisters the receiver in onDestroy.
            unregisterReceiver(mGattUpdateReceiver);
            mReceiverRegistered = false;
            mBlePerp.closeConnection(0);
            onBackPressed();
            break;
        case R.id.menu_upload:
        	// Errors are reported by dialogs inside updateViewToPerp, so the item is always
        	// reported as handled.
        	updateViewToPerp();

        	break;
        default:
        	// Items not handled here go to the base class, and its result becomes the return
        	// value.
        	bRetValue = super.onOptionsItemSelected(item);
            break;
        }
        return bRetValue;
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonSaveAsTemplate:
			// The save method returns nothing, so the success dialog always follows.
			saveConfigParamToDB();
			new AlertDialog.Builder(this)
			.setTitle(R.string.common_succ_title)
			.setMessage(R.string.beacon_save_para_to_template_success)
			.setPositiveButton(R.string.Dialog_OK, null)
			.show();
			break;
		case R.id.buttonLoadTemplate:
			// Loading fails only when no template has been saved yet. The rows are then left
			// unchanged.
			if (loadConfigParamFromDB() == false) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.common_error_title)
				.setMessage(R.string.beacon_load_para_to_template_failed)
				.setPositiveButton(R.string.Dialog_OK, null)
				.show();
				break;
			}
			toastShow(this, R.string.beacon_load_para_to_template_success);
			break;
		case R.id.imageButtonBack:
            // The receiver stays registered on this path and is unregistered in onDestroy.
            mBlePerp.closeConnection(0);
            onBackPressed();
			break;
		}
	}

    /**
     * Shows a short toast centred on screen, for the given string resource.
     */
    public static void toastShow(Context parent, int strId) {
    	Toast toast = Toast.makeText(parent, strId, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }
    
	/**
	 * Replaces all rows with template values without writing anything to the peripheral; an upload
	 * is still needed. The rebuilt list has no alarm row and no device info row until
	 * updateViewFromPerp runs again.
	 */
	private boolean loadConfigParamFromDB() {
		if (mPrefCfg.getTemplateExist() == false) {
			return false;
		}
		
		//remove all fields
    	mFieldArray.clear();
    	
    	BeaconFieldDesc beaconField;
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldStringValue(BeaconFieldDesc.FieldType.FieldName, mPrefCfg.getBeaconName());
    	mFieldArray.add(beaconField);
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldAdvPeriod, mPrefCfg.getAdvPeriod());
    	mFieldArray.add(beaconField);  
    	
        beaconField = new BeaconFieldDesc(this);
        // The stored boolean maps to 1 or 0. saveConnEnable stores true only for a flag of exactly
        // 1, so a flag of 2 is saved as false and loads back as 0.
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldAdvFlag, mPrefCfg.getConnEnable() ? 1 : 0);
    	mFieldArray.add(beaconField);  
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldTxPower, mPrefCfg.getTxPwr());
    	mFieldArray.add(beaconField);    
    	
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldIntValue(BeaconFieldDesc.FieldType.FieldMeasurePwr, mPrefCfg.getRefPwr());
    	mFieldArray.add(beaconField);    
    	
        // Read once and used both for the type row and to choose which dependent rows to add.
        int nBeaconType = mPrefCfg.getBeaconType();
        beaconField = new BeaconFieldDesc(this);
        beaconField.setFieldEnumValue(BeaconFieldDesc.FieldType.FieldBeaconType, nBeaconType); 
    	mFieldArray.add(beaconField);

    	if (nBeaconType == 0x10) { //eddy url type
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldStringValue(BeaconFieldDesc.FieldType.FieldEddyUrl, mPrefCfg.getEddyUrl()); 
        	mFieldArray.add(beaconField);
    	} else if(nBeaconType == 0x0) {		//eddy uid type
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldEddyNid, mPrefCfg.getEddyNamespace()); 
        	mFieldArray.add(beaconField);
        	
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldEddySid, mPrefCfg.getEddySerial()); 
        	mFieldArray.add(beaconField); 
        	
    	} else if(nBeaconType == 0x30) {	 //iBeacon
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconUUID, mPrefCfg.getIBeaconUUID()); 
        	mFieldArray.add(beaconField);
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconMajorID, mPrefCfg.getIBeaconMajorID()); 
        	mFieldArray.add(beaconField);
    		
            beaconField = new BeaconFieldDesc(this);
            beaconField.setFieldHexValue(BeaconFieldDesc.FieldType.FieldBeaconMinorID, mPrefCfg.getIBeaconMinorID()); 
        	mFieldArray.add(beaconField);
    	}
    	
        beaconField = new BeaconFieldDesc(this);
        // Uses the common template password, not the per-device password that updateViewToPerp
        // compares against.
        beaconField.setFieldPassStringValue(BeaconFieldDesc.FieldType.FieldPassword, mPrefCfg.getCommonBeaconPassword()); 
    	mFieldArray.add(beaconField);
    	
    	// Without this call the list would still show the previous rows.
    	mListViewAdapter.notifyDataSetChanged();
    	
		return true;
	}
	
	//save the active config to database.
	//if one config field don't exist,don't care about it
	private void saveConfigParamToDB() {
    	// Writes each row that exists into the preferences. Type-dependent values are written only
    	// for the current type, so values stored earlier for other types stay as they were.
    	BeaconFieldDesc fieldDesc;
    	//update FieldName
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldName);
    	if (fieldDesc != null) {
    		mPrefCfg.saveBeaconName(fieldDesc.getFieldStringValue());
    	}
    	
    	//update advertise period
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldAdvPeriod);
    	if (fieldDesc != null) {
    		mPrefCfg.saveAdvPeriod(fieldDesc.getFieldIntValue());
    	}
    	
    	//update advertise flag
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldAdvFlag);
    	if (fieldDesc != null) {
    		mPrefCfg.saveConnEnable(fieldDesc.getFieldIntValue() == 1);
    	}
    	
    	//update power level
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldTxPower);
    	if (fieldDesc != null) {
    		mPrefCfg.saveTxPwr(fieldDesc.getFieldIntValue());
    	}
    	
    	//measure power
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldMeasurePwr);
    	if (fieldDesc != null) {
    		mPrefCfg.saveRefPwr(fieldDesc.getFieldIntValue());
    	}
    	
    	//update field type
    	int nBeaconType = INVALID_CFG_VALUE;
    	// When there is no type row, nBeaconType stays INVALID_CFG_VALUE (-1), no branch below
    	// matches and no type-dependent value is saved.
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconType);
    	if (fieldDesc != null) {
    		nBeaconType = fieldDesc.getFieldIntValue();
    		mPrefCfg.saveBeaconType(nBeaconType);
    	}
    	
    	if (nBeaconType == 0x30) {		//iBeacon
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconUUID);
	    	if (fieldDesc != null) {
				mPrefCfg.saveIBeaconUUID(fieldDesc.getFieldStringValue());
	    	}
	    	
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconMajorID);
	    	if (fieldDesc != null) {
				mPrefCfg.saveIBeaconMajorID(fieldDesc.getFieldStringValue());
	    	}
	    	
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldBeaconMinorID);
	    	if (fieldDesc != null) {
				mPrefCfg.saveIBeaconMinorID(fieldDesc.getFieldStringValue());
	    	}
		} else if (nBeaconType == 0x0) {	///uid type
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddyNid);
	    	if (fieldDesc != null) {
				mPrefCfg.saveEddyNamespace(fieldDesc.getFieldStringValue());
	    	}
	    	
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddySid);
	    	if (fieldDesc != null) {
				mPrefCfg.saveEddySerial(fieldDesc.getFieldStringValue());
	    	}
			
		} else if (nBeaconType == 0x10) { //url type
			fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldEddyUrl);
	    	if (fieldDesc != null) {
				mPrefCfg.saveEddyUrl(fieldDesc.getFieldStringValue());
	    	}
		}
    	
    	fieldDesc = getAttributeByName(BeaconFieldDesc.FieldType.FieldPassword);
    	if (fieldDesc != null) {
    		// Stored as the common password shared by all templates, separately from any
    		// per-device password.
    		mPrefCfg.saveCommonBeaconPassword(fieldDesc.getFieldStringValue());
    	}
    	
    	// The flag is set even when some rows were missing, so loading then reads whatever the
    	// preferences already hold for those fields.
    	mPrefCfg.saveTemplateExist(true);
	}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	BeaconFieldDesc beaconField;
    	// A tap on the footer view arrives with a position equal to the list size: getField gives
    	// null for it.
    	beaconField = getField(position);
    	if (beaconField == null) {
    		Log.e(LOG_TAG, "beacon field not exist:" + position);
    		return;
    	}
    	
    	Intent intent;
    	BeaconFieldDesc.FieldType fieldType = beaconField.getFieldType();
    	switch(fieldType) {
    	case FieldName:
            intent = new Intent(this, CfgBeaconNameActivity.class);
            intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
            startActivityForResult(intent, 1);
    		break;
    	case FieldAdvPeriod:
    		intent = new Intent(this, CfgBeaconAdvPrdActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldIntValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldAdvFlag:
    		intent = new Intent(this, CfgBeaconAdvFlagActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldIntValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldTxPower:
    		intent = new Intent(this, CfgBeaconTxPwrActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldIntValue());
    		// The TX power editor also gets a value from getCfgBeaconTxPower under
    		// CFG_FIELD_VALUE1, next to the row's own value.
    		intent.putExtra(CFG_FIELD_VALUE1, mBlePerp.getCfgBeaconTxPower(3));
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldMeasurePwr:
    		intent = new Intent(this, CfgBeaconMeasurePwrActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldIntValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldBeaconAlarm:
    		intent = new Intent(this, CfgBeaconAlarmActivity.class);
    		// This editor gets the MAC address under its own key rather than a row value.
    		// onActivityResult has no case for this row, so its result changes no row.
    		intent.putExtra(CfgBeaconAlarmActivity.CFG_FIELD_VALUE, mDeviceAddress);
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldBeaconType:
    		intent = new Intent(this, CfgBeaconTypeActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldIntValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldEddyUrl:
    		intent = new Intent(this, CfgBeaconUrlActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldBeaconUUID:
    		intent = new Intent(this, CfgIBeaconUUIDActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldBeaconMajorID:
    		intent = new Intent(this, CfgBeaconMajorIDActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldBeaconMinorID:
    		intent = new Intent(this, CfgBeaconMinorIDActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldEddyNid:
    		intent = new Intent(this, CfgBeaconUidNamespaceIDActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldEddySid:
    		intent = new Intent(this, CfgBeaconUIDSeralIDActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldPassword:
    		intent = new Intent(this, CfgBeaconPasswordActivity.class);
    		intent.putExtra(CFG_FIELD_VALUE, beaconField.getFieldStringValue());
    	    startActivityForResult(intent, 1);
    		break;
    	case FieldDeviceInfo:
    		intent = new Intent(this, CfgBeaconSystemInfoActivity.class);
    		// Values are read from the peripheral at click time, not from the row. On return, no
    		// row is updated.
    		intent.putExtra(CFG_FIELD_VALUE, mBlePerp.getSystemID());
    		intent.putExtra(CFG_FIELD_VALUE1, mBlePerp.getVersion());
    		intent.putExtra(CFG_FIELD_VALUE2, mBlePerp.getModelID());
    	    startActivityForResult(intent, 1);
    		break;
		default:
			break;
    	}
        // Logged for every tap that passes the null check, including rows with no editor.
        Log.e(LOG_TAG, "click id:" + position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Bundle extraData = data.getExtras();
            if (extraData == null)
                return;
            BeaconFieldDesc.FieldType fieldType = (BeaconFieldDesc.FieldType) extraData.get(CFG_FIELD_TYPE);
            if (fieldType == null)
                return;
            switch (fieldType) {
            case FieldName:
            // Name and URL are both stored as plain strings.
            case FieldEddyUrl:{
            	String strFieldValue = extraData.getString(CFG_FIELD_VALUE);
            	BeaconFieldDesc fieldDesc = getAttributeByName(fieldType);
            	fieldDesc.setFieldStringValue(fieldType ,strFieldValue);
            }
    			break;
            case FieldAdvPeriod:
            case FieldAdvFlag:
            case FieldTxPower:
            case FieldMeasurePwr:{
            	// A missing value defaults to -1 and is ignored, so an editor cannot set -1. For
            	// example, a measured power of -1 would leave the row unchanged.
            	int nNewCfgValue = extraData.getInt(CFG_FIELD_VALUE, INVALID_CFG_VALUE);
            	if (nNewCfgValue != INVALID_CFG_VALUE) {
            		BeaconFieldDesc fieldDesc = getAttributeByName(fieldType);
            		fieldDesc.setFieldIntValue(fieldType , nNewCfgValue);
            	}
            }
            	break;
            case FieldBeaconType:{
            	int nNewCfgValue = extraData.getInt(CFG_FIELD_VALUE, INVALID_CFG_VALUE);
            	if (nNewCfgValue != INVALID_CFG_VALUE) {
            		BeaconFieldDesc fieldDesc = getAttributeByName(fieldType);
            		// Rows are rebuilt only when the type actually changes. Switching from 0x30 to
            		// 0x10 drops the UUID, major and minor rows and adds a URL row filled from the
            		// peripheral.
            		if (fieldDesc.getFieldIntValue() != nNewCfgValue)//changed , recall.
            		{
            			fieldDesc.setFieldEnumValue(fieldType , nNewCfgValue);
            			addBeaconTypeLaterField();
            		}
            	}
            }
            	break;
            case FieldBeaconUUID:
            case FieldBeaconMajorID:
            case FieldBeaconMinorID:
            case FieldEddyNid:
    		case FieldEddySid:{
            	String strFieldValue = extraData.getString(CFG_FIELD_VALUE);
            	BeaconFieldDesc fieldDesc = getAttributeByName(fieldType);
            	// UUID, major, minor, namespace and serial values all come back as strings and are
            	// stored as hex rows.
            	fieldDesc.setFieldHexValue(fieldType ,strFieldValue);
            }
    			break;
            case FieldPassword:{
            	String strFieldValue = extraData.getString(CFG_FIELD_VALUE);
            	BeaconFieldDesc fieldDesc = getAttributeByName(fieldType);
            	fieldDesc.setFieldPassStringValue(fieldType ,strFieldValue);
            }
    			break;

    		default:
    			break;
            }
            // Called after every RESULT_OK with a type, even when no row matched.
            mListViewAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
	protected void onDestroy() {
		// The home path may already have unregistered the receiver, so the flag prevents a second
		// unregister.
		if (mReceiverRegistered) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Only these two actions reach the receiver; both carry the MAC address that onReceive checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BeaconPerperal.BEACON_APP_CHG);
        intentFilter.addAction(BeaconPerperal.BEACON_CONN_STATUS_CHG);
        return intentFilter;
    }
    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int nBeaconStatus;
            final String action = intent.getAction();
            if (BeaconPerperal.BEACON_APP_CHG.equals(action) || 
            		BeaconPerperal.BEACON_CONN_STATUS_CHG.equals(action)) {
            	String strMacAddr = intent.getStringExtra(BeaconPerperal.BEACON_MAC_ADDRESS);
            	// Broadcasts for other devices, or with no MAC address, are ignored.
            	if (strMacAddr == null || !strMacAddr.equals(mDeviceAddress) ) {
            		return ;
            	}
            	
            	if(BeaconPerperal.BEACON_CONN_STATUS_CHG.equals(action)) {
                	int nOldConnStatus = intent.getIntExtra(BeaconPerperal.BEACON_OLD_CONN_STATUS, -1);
                	int nNewConnStatus = intent.getIntExtra(BeaconPerperal.BEACON_NEW_CONN_STATUS, -1);
                	//connection lost
                	if(nOldConnStatus == BeaconPerperal.CONN_STATUS_CONNECTED && nNewConnStatus == BeaconPerperal.CONN_STATUS_DISCONNECTED) {
                		// The progress dialog is dismissed first so only the disconnect dialog
                		// remains. Other connection transitions are ignored.
                		if(mUpdateDialog.isShowing()){
                			mUpdateDialog.dismiss();
                		}
                		
                		showDisconnectDlg();
                	}
            	}else if(BeaconPerperal.BEACON_APP_CHG.equals(action)) {
	                // A missing status defaults to 0 and is then handled only if 0 matches one of
	                // the statuses below.
	                nBeaconStatus = intent.getIntExtra(BeaconPerperal.BEACON_APP_VALUE, 0);
					if (BeaconPerperal.APP_STATUS_UPLOAD_DONE == nBeaconStatus) {
						//upload done
		    			mUpdateDialog.dismiss();
						// Rows are rebuilt from the peripheral, so the list shows the values as
						// they now stand on it.
						updateViewFromPerp();
		    		    new AlertDialog.Builder(BeaconDetailActivity.this)
		    		    .setTitle(R.string.upload_data_title)
		        	    .setMessage(R.string.upload_data_success)
		        	    .setPositiveButton(R.string.Dialog_OK, null)
		        	    .show();
					} else if(BeaconPerperal.APP_STATUS_READ_DONE == nBeaconStatus){
						//refresh again
						updateViewFromPerp();
	        		} else if(BeaconPerperal.APP_STATUS_READ_CHECK_FAILED == nBeaconStatus) {
	        			//read check failed
	        			mUpdateDialog.dismiss();
	        		    new AlertDialog.Builder(BeaconDetailActivity.this)
	        		    .setTitle(R.string.common_error_title)
	        	        .setMessage(R.string.err_read_check_failed)
	        	        .setPositiveButton(R.string.Dialog_OK, null)
	        	        .show();
	        		    
						//refresh again
						updateViewFromPerp();
					}else if(BeaconPerperal.APP_STATUS_NOTHING_CHANGED == nBeaconStatus) {
						//nothing changed
						mUpdateDialog.dismiss();
		        		new AlertDialog.Builder(BeaconDetailActivity.this)
		        		.setTitle(R.string.common_error_title)
		        	    .setMessage(R.string.err_no_data_chage_need_cfg)
		        	    .setPositiveButton(R.string.Dialog_OK, null)
		        	    .show();
					}else if (BeaconPerperal.APP_STATUS_WRITE_BEGIN == nBeaconStatus) {
						//write begin
						mUpdateDialog.setPercentText(getString(R.string.upload_write_paramaters));
						// Writing starts the bar at 0, the bottom of the writing half.
						mUpdateDialog.setPercent(0);
		    		} else if (BeaconPerperal.APP_STATUS_WRITE_PROGRESS == nBeaconStatus) {
		    			//write progress, first half
		    			int nPencent = intent.getIntExtra(BeaconPerperal.BEACON_EXT_VALUE, 0);
		    			mUpdateDialog.setPercentText(getString(R.string.upload_write_paramaters));
		    			// Writing fills the first half and read check the second. Writing at 60
		    			// shows 30, and read check at 60 shows 80. Integer division turns 99 into
		    			// 49.
		    			mUpdateDialog.setPercent(nPencent / 2);
		    		} else if (BeaconPerperal.APP_STATUS_READ_CHECK_PROGRESS == nBeaconStatus) {
		    			//read check progress, second half
		    			int nPencent = intent.getIntExtra(BeaconPerperal.BEACON_EXT_VALUE, 0);
		    			mUpdateDialog.setPercentText(getString(R.string.upload_read_check_paramaters));
		    			mUpdateDialog.setPercent(50 + nPencent / 2);
		    		}
            	}
            }
        }
    };
}
