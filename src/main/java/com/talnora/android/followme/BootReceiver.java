/*
 * Keeps geofence monitoring alive. Boot broadcasts and a half-hourly alarm that the app sends to
 * itself all arrive in onReceive. onReceive installs that alarm once per process and restarts
 * GeofenceService whenever the service's running flag is false. The static installed flag lasts
 * only as long as the process, so the first broadcast after the process restarts installs the
 * alarm again.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Receives the device's boot (BOOT_COMPLETED, or the BB10_BOOT_COMPLETED intent that LaunchScreen
 * sends on BlackBerry) and the app's own repeating alarm. Each of them installs the alarm if it is
 * not installed yet and starts the GeofenceService unless it is running, so geofence monitoring
 * comes back after a reboot or after the system stopped the service.
 */
public class BootReceiver extends BroadcastReceiver {

	/** True once this process installed the alarm. */
	public static boolean installed = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!installed) {
			installAlarm(context);
		}
		if (!GeofenceService.serviceRunning) {
			context.startService(new Intent(context, GeofenceService.class));
		}
	}

	/** A repeating, inexact alarm that sends this receiver an intent every half hour. */
	public static void installAlarm(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The fixed request code 0 and FLAG_UPDATE_CURRENT produce the same PendingIntent each
		// time, so installing again replaces the existing alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, BootReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// ELAPSED_REALTIME does not wake the device; the first firing comes half an hour from now,
		// and later ones roughly every half hour.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, pi);
		installed = true;
	}
}
