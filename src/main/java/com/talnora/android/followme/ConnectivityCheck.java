/*
 * Answers whether the server is reachable and, while running as a service, sends queued user data
 * when connectivity returns. Callers use isConnected: an AsyncTask runs check off the main thread
 * and delivers the result on the main thread. check first asks ConnectivityManager for an active
 * network, then requests the server URL without following redirects. The first listener variant
 * turns any failure into the standard dialog. The service registers a connectivity receiver in
 * onCreate and tracks its own lifetime in sRunning, so that startServiceIfNeeded starts it only
 * once.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decides whether the app can reach its server, and (as a service, declared in the manifest)
 * sends the user's pending data once the device comes back online.
 *
 * The device is connected when it has an active network. The connection is "captured" when the
 * network answers the server URL with a redirect to another host, as captive portals (hotel or
 * conference Wi-Fi sign-in pages) do; a server that doesn't answer captures nothing.
 */
public class ConnectivityCheck extends Service {

	/**
	 * Applies to connecting and to reading separately, so a stalled server can delay the answer by
	 * up to 10 s in each phase.
	 */
	private static final int TIMEOUT_MS = 10000;
	/**
	 * True between the service's onCreate and onDestroy. It is static, so it reflects only this
	 * process.
	 */
	private static boolean sRunning = false;

	/** Called only when connected and not captured; otherwise the user sees the connectivity dialog. */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/** Called with the outcome: connected, and whether a captive portal answered. */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean captured);
	}

	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener listener) {
		isConnected(ctx, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean captured) {
				// A captured connection is treated like no connection, because requests would
				// reach the portal rather than the server.
				if (connected && !captured) {
					listener.onConnectionEstablished();
				} else {
					showConnectivityRequiredDialog(ctx);
				}
			}
		});
	}

	/** Checks off the main thread and reports on it. */
	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener2 listener) {
		// execute() uses AsyncTask's shared serial executor, so concurrent checks wait for one
		// another.
		new AsyncTask<Void, Void, boolean[]>() {
			@Override
			protected boolean[] doInBackground(Void... params) {
				return check(ctx);
			}

			@Override
			protected void onPostExecute(boolean[] result) {
				// Runs on the main thread, so listeners may touch views and show dialogs.
				listener.onConnectionDetermined(result[0], result[1]);
			}
		}.execute();
	}

	/** { connected, captured } */
	private static boolean[] check(Context ctx) {
		if (!hasNetwork(ctx)) {
			return new boolean[] { false, false };
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(SyncEngine.getServerUrl(ctx));
			conn = (HttpURLConnection) url.openConnection();
			// Redirects must not be followed here: a followed redirect would hide the 3xx code and
			// the Location header that the portal test reads.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			// Only a 3xx response whose Location names another host counts as captured. A redirect
			// to the same host, compared case-insensitively, or a relative Location without a host
			// does not count.
			boolean captured = code >= 300 && code < 400 && location != null
					&& Uri.parse(location).getHost() != null && !Uri.parse(location).getHost().equalsIgnoreCase(url.getHost());
			return new boolean[] { true, captured };
		} catch (IOException e) {
			// Any I/O failure, including a timeout, is reported as connected but not captured,
			// because a network is present.
			return new boolean[] { true, false };
		} finally {
			// Disconnect releases the connection whether or not the request succeeded.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static boolean hasNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showConnectivityRequiredDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "Internet Required", "Internet Required"))
				.setMessage(SyncEngine.localizeString(ctx, "connectivityRequiredMessage",
						"This feature requires an internet connection. Please check your connectivity and try again."))
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
				.show();
	}

	public static void startServiceIfNeeded(Context ctx) {
		if (!sRunning) {
			ctx.startService(new Intent(ctx, ConnectivityCheck.class));
		}
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the broadcast's no-connectivity extra and the current active network must agree
			// before the upload starts.
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && hasNetwork(context)) {
				// back online: send the posts, bookmarks and notes saved while offline
				SyncEngine.backgroundUpdateUserInformation(context, null);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sRunning = true;
		// CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once, and an
		// upload can start right away if the device is already online.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		// The receiver must be unregistered here, or Android reports it as leaked by the destroyed
		// service.
		unregisterReceiver(networkReceiver);
		sRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
