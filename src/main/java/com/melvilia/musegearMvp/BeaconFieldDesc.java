/*
 * Holds one beacon setting for display: which setting it is (FieldType), how its value is
 * represented (DataType), and the value itself in either an int slot or a string slot. A
 * descriptor is created with a Context and then filled by one of the setters. Each setter sets the
 * field type, the value and the data type together, so the last call decides all three. The
 * display label comes from string resources through the stored Context. Beacon type codes are
 * turned into readable names for display.
 */
package com.melvilia.musegearMvp;

import android.content.Context;

public class BeaconFieldDesc {

    /**
     * Identifies which beacon setting a descriptor holds; getFieldName maps each constant to its
     * own label resource.
     */
    public enum FieldType {
        FieldName,
        FieldAdvPeriod,
        FieldAdvFlag,
        FieldTxPower,
        FieldMeasurePwr,
        FieldBeaconAlarm,
        FieldBeaconType,
        FieldEddyUrl,
        FieldEddyNid,
        FieldEddySid,
        FieldBeaconUUID,
        FieldBeaconMajorID,
        FieldBeaconMinorID,
        FieldPassword,
        FieldDeviceInfo,
    }
    
    /**
     * Tells readers which value slot is meaningful and how to show it. Int and Enum use the int
     * slot; String, Hex and Password use the string slot.
     */
    public enum DataType {
        DataTypeInt,
        DataTypeString,
        DataTypeHex,
        DataTypePassword,
        DataTypeEnum,
    }
    
    
    /**
     * Each setter writes only one of the two value slots, and the other slot keeps whatever an
     * earlier call left there.
     */
    private String fieldStrValue;
    private int    fieldIntValue;
    private Context mContext;
    
    private DataType mDataValueType;
    private FieldType fieldType;
    
    /**
     * A setter must be called before this method, because a switch on a null fieldType throws
     * NullPointerException. Every current FieldType constant has its own case, so none of them
     * reaches the default branch.
     */
    public String getFieldName() {
        String fieldName;
        switch(fieldType)
        {
            case FieldName:
               fieldName = mContext.getString(R.string.activity_cfg_name_title);
               break;
            case FieldAdvPeriod:
               fieldName = mContext.getString(R.string.activity_cfg_advprd_title);
               break;
            case FieldAdvFlag:
                fieldName = mContext.getString(R.string.activity_cfg_advflag_title);
                break;
            case FieldTxPower:
                fieldName = mContext.getString(R.string.activity_cfg_tx_power_title);
                break;
            case FieldMeasurePwr:
                fieldName = mContext.getString(R.string.activity_cfg_measure_pwr_title);
                break;
            case FieldBeaconAlarm:
                fieldName = mContext.getString(R.string.activity_cfg_beacon_alarm_title);
                break;
            case FieldBeaconType:
                fieldName = mContext.getString(R.string.activity_cfg_beacon_type_title);
                break;
            case FieldEddyUrl:
                fieldName = mContext.getString(R.string.activity_cfg_url_address_title);
                break;
            case FieldEddyNid:
                fieldName = mContext.getString(R.string.ble_filed_namespace_id);
                break;
            case FieldEddySid:
                fieldName = mContext.getString(R.string.ble_filed_instance_id);
                break;
            case FieldBeaconUUID:
                fieldName = mContext.getString(R.string.ble_filed_uuid);
                break;
            case FieldBeaconMajorID:
                fieldName = mContext.getString(R.string.ble_filed_majorid);
                break;
            case FieldBeaconMinorID:
                fieldName = mContext.getString(R.string.ble_filed_minorid);
                break;
            case FieldPassword:
                fieldName = mContext.getString(R.string.ble_filed_modify_pwd);
                break;
            case FieldDeviceInfo:
                fieldName = mContext.getString(R.string.activity_cfg_system_info_title);
                break;
            default:
               fieldName = "null";
               break;
        }
        
        return fieldName;
    }
    
    public DataType getDataType() {
        return mDataValueType;
    }
    public void setFieldIntValue(FieldType nFieldType, int nFieldValue) {
        fieldType = nFieldType;
        fieldIntValue = nFieldValue;
        mDataValueType = DataType.DataTypeInt;
    }
    
    /**
     * Stores the raw code in the int slot just like setFieldIntValue, but marks it as Enum.
     * Display then goes through getFieldEnumValue instead of printing the number.
     */
    public void setFieldEnumValue(FieldType nFieldType, int nFieldValue) {
        fieldType = nFieldType;
        fieldIntValue = nFieldValue;
        mDataValueType = DataType.DataTypeEnum;
    }
    
    public void setFieldStringValue(FieldType nFieldType, String strFieldValue) {
        fieldType = nFieldType;
        fieldStrValue = strFieldValue;
        mDataValueType = DataType.DataTypeString;
    }
    
    /**
     * The string is kept exactly as given; only the DataType differs from setFieldStringValue,
     * which makes BeaconFieldAdapter show it masked.
     */
    public void setFieldPassStringValue(FieldType nFieldType, String strFieldValue) {
        fieldType = nFieldType;
        fieldStrValue = strFieldValue;
        mDataValueType = DataType.DataTypePassword;
    }
    
    public void setFieldHexValue(FieldType nFieldType, String strFieldValue) {
        fieldType = nFieldType;
        fieldStrValue = strFieldValue;
        mDataValueType = DataType.DataTypeHex;
    }
    
    /**
     * Display names that getFieldEnumValue returns for the beacon type codes.
     */
    public static final String IBEACON_TYPE_NAME = "iBeacon";
    public static final String EDDY_URL_TYPE_NAME = "Eddy URL";
    public static final String EDDY_TLM_TYPE_NAME = "Eddy TLM";
    public static final String EDDY_TLM_EXT_TYPE_NAME = "Eddy TLMExt";
    public static final String EDDY_UID_TYPE_NAME = "Eddy UID";
   
    /**
     * Translates the stored int only when the descriptor holds FieldBeaconType. The codes 0x30,
     * 0x10, 0x20, 0x21 and 0x00 map to the five names above; for example, 0x21 gives "Eddy
     * TLMExt". Any other code, or any other field type, yields "Unknown".
     */
    public String getFieldEnumValue() {
        if(fieldType == FieldType.FieldBeaconType) {
            if(fieldIntValue == 0x30) { //iBeacon格式协议信标
                return IBEACON_TYPE_NAME;
            } else if(fieldIntValue == 0x10) { //eddy Url格式协议信标
                return EDDY_URL_TYPE_NAME;
            }else if(fieldIntValue == 0x20) { //eddy tlm格式协议信标
                return EDDY_TLM_TYPE_NAME;
            }else if(fieldIntValue == 0x21) { //eddy tlm扩展格式协议信标
                return EDDY_TLM_EXT_TYPE_NAME;
            }else if(fieldIntValue == 0x00) { //eddy uid格式协议信标
                return EDDY_UID_TYPE_NAME;
            }
        }
        
        return "Unknown";
    }
    
    public int getFieldIntValue() {
        return fieldIntValue;
    }
    public String getFieldStringValue() {
        return fieldStrValue;
    }
    public FieldType getFieldType() {
        return fieldType;
    }
    /**
     * getFieldName uses this Context later to load labels, so it has to be a usable Context.
     */
    public BeaconFieldDesc(Context context) {
        mContext = context;
    }
}
