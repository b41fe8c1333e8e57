package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;

/**
 * The application: sets up the image loader at start, and holds the app-wide calls for error
 * reports (Rollbar), intent checks and beacon monitoring.
 */
public class FMApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** Reports a caught exception that the user is not told about. */
	public static void handleSilentException(Throwable e) {
		Rollbar.reportException(e, "warning");
	}

	/** Tells error reports which show and device they come from. */
	public static void updateRollbarCustomData(Context ctx) {
		Rollbar.setPersonData(SyncEngine.getDeviceId(ctx), SyncEngine.abbreviation(ctx), null);
	}

	public static boolean isIntentAvailable(Context ctx, String action) {
		Intent intent = new Intent(action);
		return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/** Stops monitoring every beacon region being monitored. */
	public static void stopMonitoringBeacons(Context ctx) {
		try {
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(ctx.getApplicationContext());
			for (Region region : new ArrayList<Region>(beaconManager.getMonitoredRegions())) {
				beaconManager.stopMonitoringBeaconsInRegion(region);
			}
		} catch (Exception e) {
			handleSilentException(e);
		}
	}
}
