/*
 * Clears order notifications whose stored entries contain the sender number of each incoming SMS,
 * except in debug builds.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import ru.calbeto.maximaclient.app.AppConfig;

public class SmsReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("SMS: ACTION:" + intent.getAction());

		if (!AppConfig.isDebugBuild) {

			Bundle bundle = intent.getExtras();
			Object[] pdus = null;
			android.telephony.gsm.SmsMessage msg = null;
			if (bundle != null) {
				// From KitKat the platform helper decodes the messages; older versions decode each
				// raw "pdus" entry with the GSM SmsMessage class.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
						// Decoding stops at the first null message; later messages in the same
						// broadcast are not checked.
						if (message == null) {
							break;
						}

						BackgroundScheduledService.cancelNotificationsForNumber(context, message.getDisplayOriginatingAddress());
					}
				} else {
					pdus = (Object[]) bundle.get("pdus");
					for (Object pdu : pdus) {
						msg = android.telephony.gsm.SmsMessage.createFromPdu((byte[]) pdu);
						if (msg == null) {
							break;
						}
		
						BackgroundScheduledService.cancelNotificationsForNumber(context, msg.getDisplayOriginatingAddress());
					}
				}
			}
		}
	}
}
