/*
 * Starts and stops the ringing alarm on one beacon, identified by the MAC address passed in the
 * CFG_FIELD_VALUE extra and looked up through BeaconPerpMgr. The button's tag holds its state,
 * either start or stop. A click asks the peripheral to enable or disable ringing, and flips the
 * tag and label only if that call returns true. A delayed handler message resets the button once
 * the ring time passes. onPause turns ringing off while that timer is still pending.
 */
package com.melvilia.musegearMvp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class CfgBeaconAlarmActivity extends AppBaseActivity implements OnClickListener {

    private String mDevMacAddress;
    Button mRingButton;
    public static String CFG_FIELD_VALUE = "CFG_FIELD_VALUE";
    private BeaconPerperal mBeaconPeriperal;

    public static final int ALARM_START_TAG = 0;
    public static final int ALARM_STOP_TAG = 1;
    
    public static final int MSG_ALARM_RING_TIMEOUT = 201;
    /**
     * Measured in milliseconds, so the button reverts 21 seconds after ringing starts.
     */
    public static final int DEF_ALARM_RING_TIME = 21000;

    Handler mHandler = new MsgHandler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        Intent intent = getIntent();
        mDevMacAddress = intent.getStringExtra(CFG_FIELD_VALUE);
        // Without an address the layout is never set and no peripheral is looked up.
        if(mDevMacAddress == null) {
            return;
        }

        setContentView(R.layout.activity_cfg_beacon_alarm);
        mRingButton = findViewById(R.id.buttonStartAlarm);
        // Set OnClickListener to listen for button click event. 
        mRingButton.setOnClickListener(this);
        mRingButton.setTag(ALARM_START_TAG);
        
        BeaconPerpMgr bleService = BeaconPerpMgr.shareInstance(this);
        mBeaconPeriperal = bleService.getTrackByMac(mDevMacAddress);      
        
    }

    @Override
    public void onClick(View v) {
        // Tags are boxed through Integer.valueOf, which returns cached instances for small values
        // such as 0 and 1, so the reference comparison matches.
        if(mRingButton.getTag() == Integer.valueOf(ALARM_START_TAG)) {
           if(mBeaconPeriperal.enableRing(true)) {
               mRingButton.
                  setTag(ALARM_STOP_TAG);
               mRingButton.setText(R.string.activity_cfg_beacon_alarm_button_stop_text);
               
               // Removing the old message first leaves a single pending timeout, so each start
               // restarts the full window.
               mHandler.removeMessages(MSG_ALARM_RING_TIMEOUT);
               mHandler.sendEmptyMessageDelayed(
                       MSG_ALARM_RING_TIMEOUT, DEF_ALARM_RING_TIME);
           }
        } else {
            if(mBeaconPeriperal.enableRing(false)) {
               mRingButton.setTag(ALARM_START_TAG);
               mRingButton.setText(R.string.activity_cfg_beacon_alarm_button_start_text);
               mHandler.removeMessages(MSG_ALARM_RING_TIMEOUT);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // A pending timeout means ringing was started and has not yet been stopped or timed out.
        // The message stays queued, and when it fires the tag is already start, so the handler
        // does nothing.
        if(mHandler.hasMessages(MSG_ALARM_RING_TIMEOUT)) {
            mBeaconPeriperal.enableRing(false);
            mRingButton.setTag(ALARM_START_TAG);
            mRingButton.setText(R.string.activity_cfg_beacon_alarm_button_start_text);
        }
        
    }

    class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_ALARM_RING_TIMEOUT) {
                // The handler resets only a button still in the stop state, and it updates the UI
                // without sending any command to the beacon.
                if(mRingButton.getTag() == Integer.valueOf(ALARM_STOP_TAG)) {
                    
                    mRingButton.setTag(ALARM_START_TAG);
                    mRingButton.setText(R.string.activity_cfg_beacon_alarm_button_start_text);
                }
            }
        }
    }
}
