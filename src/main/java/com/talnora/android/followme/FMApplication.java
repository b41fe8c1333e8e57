/*
 * Gives the app one place for process-wide setup and services that fragments call statically.
 * Beacon monitoring runs in order: startMonitoringBeacons fetches the regions, stores them and the
 * activity in static fields and binds the library; onBeaconServiceConnect then starts monitoring
 * each stored region; the region callbacks pass entries and exits to IBeaconManger with the stored
 * activity. stopMonitoringBeacons ends monitoring of whatever the library currently monitors.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;

/**
 * The application: sets up the image loader at start, and holds the app-wide calls for error
 * reports (Rollbar), intent checks and beacon monitoring. It is the beacon library's consumer and
 * region notifier: region entries and exits go to IBeaconManger's handlers.
 */
public class FMApplication extends Application implements BeaconConsumer, MonitorNotifier {

	/** The advertisement layout of an iBeacon (the library finds only AltBeacons without it). */
	private static final BeaconParser IBEACON_PARSER = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

	/** The regions to monitor, and the activity (the screen host) given to the region handlers. */
	private static ArrayList<Region> beaconRegions = new ArrayList<Region>();
	/**
	 * Replaced on every successful region fetch, so the handlers always get the activity of the
	 * latest call.
	 */
	private static Activity beaconActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process, before any screen can ask ImageLoader for an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** Reports a caught exception that the user is not told about. */
	public static void handleSilentException(Throwable e) {
		// Sent at "warning" level, apart from crashes.
		Rollbar.reportException(e, "warning");
	}

	/** Tells error reports which show and device they come from. */
	public static void updateRollbarCustomData(Context ctx) {
		Rollbar.setPersonData(SyncEngine.getDeviceId(ctx), SyncEngine.abbreviation(ctx), null);
	}

	public static boolean isIntentAvailable(Context ctx, String action) {
		Intent intent = new Intent(action);
		// True when at least one activity answers the action with the default category.
		return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Monitors the show's beacon regions (IBeaconManger.getRegionsListSync) when
	 * IBeaconManger.shouldStartBeaconMonitoring says so; the activity is handed to the handlers.
	 */
	public static void startMonitoringBeacons(final Activity activity) {
		if (!IBeaconManger.shouldStartBeaconMonitoring(activity)) {
			return;
		}
		IBeaconManger.getRegionsListSync(activity, new IBeaconManger.IBeaconRegionsListener() {
			@Override
			public void gotRegionsList(ArrayList<Region> regions) {
				// The static fields are set before binding, since onBeaconServiceConnect reads
				// beaconRegions.
				beaconRegions = regions;
				beaconActivity = activity;
				FMApplication app = (FMApplication) activity.getApplication();
				try {
					BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
					// When already bound, the connect callback is called here directly so the new
					// region list is monitored.
					if (beaconManager.isBound(app)) {
						app.onBeaconServiceConnect();
					} else {
						// The same static parser instance is added, so later calls find it and
						// don't add it twice.
						if (!beaconManager.getBeaconParsers().contains(IBEACON_PARSER)) {
							beaconManager.getBeaconParsers().add(IBEACON_PARSER);
						}
						beaconManager.bind(app);
					}
				} catch (Exception e) {
					handleSilentException(e);
				}
			}
		});
	}

	/** The library's service is bound: this application hears the regions' entries and exits. */
	@Override
	public void onBeaconServiceConnect() {
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
		beaconManager.addMonitorNotifier(this);
		// Each region is started in its own try, so one failure is reported and the rest are still
		// monitored.
		for (Region region : beaconRegions) {
			try {
				beaconManager.startMonitoringBeaconsInRegion(region);
			} catch (Exception e) {
				handleSilentException(e);
			}
		}
	}

	@Override
	public void didEnterRegion(Region region) {
		IBeaconManger.handleRegionEntrySync(this, beaconActivity, region);
	}

	@Override
	public void didExitRegion(Region region) {
		IBeaconManger.handleRegionExitSync(this, beaconActivity, region);
	}

	/**
	 * Only entries and exits are acted on; state reports are ignored.
	 */
	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}

	/** Stops monitoring every beacon region being monitored. */
	public static void stopMonitoringBeacons(Context ctx) {
		try {
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(ctx.getApplicationContext());
			// Walks a copy of the monitored regions, so stopping them during the loop can't
			// disturb the iteration.
			for (Region region : new ArrayList<Region>(beaconManager.getMonitoredRegions())) {
				beaconManager.stopMonitoringBeaconsInRegion(region);
			}
		} catch (Exception e) {
			handleSilentException(e);
		}
	}
}
