/*
 * Sends a friend code to the server in the background and reports a localized result message.
 * showEntryDialog reads the code and starts the task. On the main thread its callback broadcasts
 * "friendUpdated" on success and shows the message in a dialog. doInBackground records the outcome
 * in the success field, and onPostExecute hands that field to the callback.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FriendCodeEntryTask extends AsyncTask<Void, Void, String> {

	public interface FriendCodeEntryCallback {
		public void onCodeSubmitComplete(boolean success, String result);
	}
	
	Context ctx;
	String code;
	FriendCodeEntryCallback callback;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the first before the
	 * second.
	 */
	boolean success = false;
	String captionContext;
	
	public FriendCodeEntryTask(Context ctx, String code, FriendCodeEntryCallback callback, String captionContext) {
		this.ctx = ctx;
		this.code = code;
		this.callback = callback;
		this.captionContext = captionContext;
	}
	
	@Override
	protected String doInBackground(Void... unused) {
		// User information is sent to the server before every submission.
		SyncEngine.sendUserInformation(ctx);
		// Dashes are dropped, so "AB-12-CD" is submitted as "AB12CD".
		code = code.replace("-", "");
		String authURL = getFriendCodeSubmitUrl(ctx, code);
		HttpURLConnection conn = null;
		try {
			URL url = new URL(authURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("GET");
			conn.connect();
			StringBuilder sb = new StringBuilder();
			InputStream input = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Each byte is widened to one char, and only a body exactly equal to "OK" counts as
			// success.
			while ((len = input.read(buffer)) > 0) {
				for (int i = 0; i < len; i++) {
					sb.append((char)buffer[i]);
				}
			}
			input.close();
			String result = sb.toString();
			if (result.equals("OK")) {
				success = true;
				return SyncEngine.localizeString(ctx, "friendAddedMessage", "Your friend has been added!", captionContext);
			} else {
				return SyncEngine.localizeString(ctx, "errorAddingFriend", "Error adding friend, please try again", captionContext);
			}
			
		} catch (FileNotFoundException exc) {
			// getInputStream throws FileNotFoundException on a not-found response, which is
			// reported as an invalid code.
			exc.printStackTrace();
			return SyncEngine.localizeString(ctx, "invalidFriendCodeMessage", "Invalid friend code, friend not added", captionContext);
		} catch (Exception exc) {
			exc.printStackTrace();
			return SyncEngine.localizeString(ctx, "serverCommunicationError", "Error communicating with server, please try again", captionContext);
		} finally {
			// Runs on every return path, including the error paths.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void onPostExecute(String result) {
        // The callback may be null, and then the result is dropped.
        if (callback != null) {
        	callback.onCodeSubmitComplete(success, result);
        }
	}
	
    /**
     * Asks for a friend's code (the show link friendCode) and submits it; the outcome is shown in a
     * dialog, and an added friend is announced with the local broadcast "friendUpdated".
     */
    public static void showEntryDialog(final Activity activity) {
    	final String captionContext = "People";
    	final EditText input = new EditText(activity);
    	input.setSingleLine(true);
    	new AlertDialog.Builder(activity)
    	.setTitle(SyncEngine.localizeString(activity, "Add Friend", "Add Friend", captionContext))
    	.setMessage(SyncEngine.localizeString(activity, "enterFriendCode", "Enter your friend's code", captionContext))
    	.setView(input)
    	.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The entered text is trimmed before the task runs.
    			new FriendCodeEntryTask(activity, input.getText().toString().trim(), new FriendCodeEntryCallback() {
    				@Override
    				public void onCodeSubmitComplete(boolean success, String result) {
    					if (success) {
    						LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("friendUpdated"));
    					}
    					new AlertDialog.Builder(activity).setMessage(result).setPositiveButton(SyncEngine.localizeString(activity, "OK"), null).show();
    				}
    			}, captionContext).execute();
    		}
    	})
    	.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
    	.show();
    }

    public static String getFriendCodeSubmitUrl(Context ctx, String friendCode) {
    	String uid = SyncEngine.getDeviceId(ctx);
    	// Only the code is URL-encoded; the device id and install id are appended as they are.
    	return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/acceptFriend?device_id=" + uid + "&token=" + Uri.encode(friendCode) + "&install_id=" + Installation.id(ctx);
    }

}
