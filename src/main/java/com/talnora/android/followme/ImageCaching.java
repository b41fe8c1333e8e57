package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A file cache of downloaded images (and other media such as tour audio): one file per URL in
 * the app's files dir under imagecache/, named by the MD5 of the URL plus the URL's extension.
 * The download flag of the lookups says whether a missing file is fetched first (blocking the
 * calling thread); without it they answer null for a URL not cached yet.
 */
public class ImageCaching {
	private static final String TAG = "ImageCaching";
	private static final String CACHE_DIR = "imagecache";

	/** Told on the main thread once a URL's file is in the cache. */
	public interface Delegate {
		void imageCached(String url);
	}

	// Ordinary requests download one at a time, in order; high-priority ones get their own thread.
	private static final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return daemon(r);
		}
	});

	public static void cacheURL(Context ctx, String url, Delegate delegate) {
		queue.execute(cacheTask(ctx, url, delegate));
	}

	public static void cacheHighPriorityURL(Context ctx, String url, Delegate delegate) {
		daemon(cacheTask(ctx, url, delegate)).start();
	}

	public static boolean imageDownloaded(Context ctx, String url) {
		return fileForURL(ctx, url).exists();
	}

	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		String path = localPathForURL(ctx, url, download);
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static String localPathForURL(Context ctx, String url, boolean download) {
		File file = fileForURL(ctx, url);
		if (file.exists() || (download && download(ctx, url))) {
			return file.getAbsolutePath();
		}
		return null;
	}

	/** The cached file as a file:// Uri. */
	public static Uri localURLForURL(Context ctx, String url, boolean download) {
		String path = localPathForURL(ctx, url, download);
		return path == null ? null : Uri.fromFile(new File(path));
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	}

	private static Runnable cacheTask(Context ctx, final String url, final Delegate delegate) {
		final Context appContext = ctx.getApplicationContext();
		return new Runnable() {
			public void run() {
				if (download(appContext, url) && delegate != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							delegate.imageCached(url);
						}
					});
				}
			}
		};
	}

	private static File fileForURL(Context ctx, String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return new File(new File(ctx.getFilesDir(), CACHE_DIR), md5(url) + (extension.length() > 0 ? "." + extension : ""));
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fetches the URL into its cache file unless it is there already. The data goes to a
	 * temporary file first, so a broken download never appears as cached.
	 */
	private static boolean download(Context ctx, String url) {
		File target = fileForURL(ctx, url);
		if (target.exists()) {
			return true;
		}
		File temp = null;
		try {
			target.getParentFile().mkdirs();
			temp = File.createTempFile("download", null, target.getParentFile());
			InputStream in = new URL(url).openConnection().getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return temp.renameTo(target);
		} catch (IOException e) {
			Log.w(TAG, "Could not cache " + url + ": " + e);
			return false;
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}
}
