/*
 * Returns the app's private folder on external storage, or throws IOException when no medium is
 * mounted.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * External storage that may be missing: the app's folder on it, or an exception when no medium
 * is mounted so that the caller can fall back to internal storage.
 */
public class WeakExternalStorage {

	public static File getExternalStorage(Context ctx) throws IOException {
		// A null from getExternalFilesDir is handled like an unmounted medium, so the caller sees
		// the same IOException in both cases.
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? ctx.getExternalFilesDir(null) : null;
		if (dir == null) {
			throw new IOException("External storage not available");
		}
		return dir;
	}
}
