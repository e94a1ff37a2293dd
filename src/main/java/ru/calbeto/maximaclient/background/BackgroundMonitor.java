/*
 * Schedules, cancels and handles the repeating alarm that drives background order polling.
 * startAlarm and cancelAlarm build the same broadcast PendingIntent aimed at this class, so a
 * cancel matches what a start set. Each alarm delivery reaches onReceive, which starts
 * BackgroundScheduledService.
 */
package ru.calbeto.maximaclient.background;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.util.log.LogUtils;
import ru.calbeto.maximaclient.app.AppConfig;

//фоновый мониторинг заказов
public class BackgroundMonitor extends BroadcastReceiver {
	
	/**
	 * Default polling period in seconds, 900; also the fallback wherever the stored interval is
	 * missing.
	 */
	public static int defaultIntervalSec = 15*60;
	
	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, BackgroundMonitor.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling also clears every notification this app has posted.
		manager.cancelAll();
	}

	public void startAlarm(Context context, int seconds) {
		final SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean showOrderNotification = sharedPref.getBoolean(
				"show_order_notification", true);
		// With order notifications turned off no alarm is set, and any existing one is left as it
		// is.
		if (showOrderNotification) {
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, BackgroundMonitor.class);
			// A repeating alarm set for this same PendingIntent replaces any earlier one, so
			// calling again with a new interval reschedules; for example 15 seconds gives a 15000
			// ms period.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			// первый запуск через 5 секунд, далее с заданным интервалом
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
							+ 5000L,
					seconds*1000, alarmIntent);
		}
	}

	// срабатывает по расписанию
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (AppConfig.isDebugMode(context)) {
				LogUtils.logDebug("BackgroundMonitor start");
			}

			// Debug builds never start the service; the setting is checked again here since it may
			// have been turned off after the alarm was scheduled.
			if (!AppConfig.isDebugBuild) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean autocheck = prefs.getBoolean("show_order_notification", true);
				if(autocheck) {
					context.startService(new Intent(context,
							BackgroundScheduledService.class));
				}
			}
		} catch (Exception ex) {
			LogUtils.logError(ex);
		}
	}
}
