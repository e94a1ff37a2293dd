/*
 * Receives call broadcasts, extracts the other party's phone number and clears order notifications
 * whose stored entries contain that number. Outgoing calls supply the number through the
 * outgoing-call extra; ringing, idle and off-hook phone states supply it through the
 * incoming-number extra.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import ru.calbeto.util.StringUtils;
import ru.calbeto.maximaclient.app.AppConfig;

public class CallStateReciver extends BroadcastReceiver 
{
	public CallStateReciver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Logging goes to standard output only when AppConfig.logEnabled is set.
		if(AppConfig.logEnabled) { System.out.println("CALL: ACTION:" + intent.getAction());}
		
	    String stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    if(AppConfig.logEnabled) { System.out.println("CALL: stringExtra:" + stringExtra);}
	    
	    String phoneNumber = "";
	    // The action is tested first; only other broadcasts are classified by the phone-state
	    // extra.
	    if(Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
	    	phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	    	if(AppConfig.logEnabled) { System.out.println("CALL: outgoing,ringing:" + phoneNumber);}
	    } 
	    else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stringExtra)) {
	        phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	        if(AppConfig.logEnabled) { System.out.println("CALL: incoming,ringing:" + phoneNumber);}
	    } 
	    else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
	    	phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    	if(AppConfig.logEnabled) { System.out.println("CALL: hanged:" + phoneNumber);}
	    } 
	    else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
	    	phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    	if(AppConfig.logEnabled) { System.out.println("CALL: answered:" + phoneNumber);}
	    }
	    
	    
	    // Debug builds never cancel; a blank number, such as from a state without an
	    // incoming-number extra, also skips it.
	    if(!AppConfig.isDebugBuild) {
	    
			if (!StringUtils.isBlank(phoneNumber))
	    	{
	    		BackgroundScheduledService.cancelNotificationsForNumber(context, phoneNumber);
	    	}
	    }
	}
}
