/*
 * Restores the background order-polling alarm after the device boots, using the stored polling
 * interval or BackgroundMonitor's default.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.util.log.LogUtils;

//автостарт
public class AutoStartBackground extends BroadcastReceiver {
	 BackgroundMonitor alarm = new BackgroundMonitor();
		
		  @Override
		public void onReceive(Context context, Intent intent) {
			  try {
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    // Only the boot broadcast reschedules, since alarms do not survive a reboot; any
			    // exception is logged and the alarm stays unset.
			    if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			    	int interval = prefs.getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec);
			      alarm.startAlarm(context, interval);// <--- запускаем монитор
			     }
			  } catch(Exception ex) {
			   LogUtils.logError(ex);
			  }
			 }

}
