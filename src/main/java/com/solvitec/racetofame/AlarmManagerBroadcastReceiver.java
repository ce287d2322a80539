/*
 * Schedules wake-up broadcasts back to this receiver through AlarmManager, either weekly-repeating
 * or one-shot, and on each broadcast posts a notification that opens RaceToFame. The scheduling
 * and cancelling methods all build the same PendingIntent, with request code 0 and this receiver
 * as target. PendingIntent matching ignores extras, so CancelAlarm removes whichever alarm is
 * pending, and a new schedule replaces the earlier one.
 */
package com.solvitec.racetofame;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Random;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	public static final String ONE_TIME = "onetime";

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU awake while the notification is built; it is
		// released at the end of onReceive.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RACETOFAME_TAG");
		//Acquire the lock
		wl.acquire();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intentEncore = new Intent(context, RaceToFame.class);
		intentEncore.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this activity intent, while
		// SINGLE_TOP avoids stacking a second copy of the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentEncore, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.icon, "RaceToFame", System.currentTimeMillis());
		// AUTO_CANCEL dismisses the notification on tap, INSISTENT repeats its sound until the
		// user responds, and SHOW_LIGHTS requests the LED.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;

		notification.setLatestEventInfo(context, getRandomNotificationString(), " ", contentIntent);

		// With the fixed id 10, each new notification replaces the previous one instead of adding
		// another.
		manager.notify(10, notification);

		//Release the lock
		wl.release();

	}

	public String getRandomNotificationString() {
		String[] array =
			{
				"Don\u201a\u00c4\u00f4t give up just yet. Go for one more audition.",
				"There\u201a\u00c4\u00f4s more scenes to film. How much money have you earned today?",
				"Celebrity ain\u201a\u00c4\u00f4t easy. Come back you have autographs to sign!",
				"L.A. is amazing. Come discover it\u201a\u00c4\u00b6",
				"You\u201a\u00c4\u00f4re on your way. Red carpet awaits you!",
			};
		Random rn = new Random();
		// nextInt(5) gives an index from 0 to 4, each equally likely.
		int random = rn.nextInt(array.length);
		return array[random];
	}


	public void SetAlarm(Context context,long timeStamp)
	{
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.FALSE);
		// The interval 1000*60*60*24*7 = 604,800,000 ms fits in an int; RTC_WAKEUP counts
		// timeStamp as wall-clock milliseconds and wakes the device.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,  0);
		// Repeat weekly
		am.setRepeating(AlarmManager.RTC_WAKEUP, timeStamp, 1000 * 60 * 60 * 24 * 7, pi); 
	}


	public void CancelAlarm(Context context)
	{
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// This must match the scheduled intent (same component and request code 0) for cancel to
		// find the alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public void setOnetimeTimer(Context context,long timeStamp){
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.TRUE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,  0);
		// Fires once at timeStamp, with no repeat interval.
		am.set(AlarmManager.RTC_WAKEUP, timeStamp, pi);

	}
}
