/*
 * Runs as a background service that downloads the queued files listed in the userDownloads table
 * one at a time and prunes handout downloads that no longer apply. A timer calls checkForDownloads
 * every minute; it starts startNextDownload when nothing is in progress, and that method runs the
 * HTTP transfer on its own thread and chains to the next eligible row when the transfer ends. The
 * static currentDownloadRowid is shared by the timer, the worker threads and the static entry
 * points: it marks the row in progress, and setting it to zero stops a running transfer. Listeners
 * registered statically are told whenever the queue changes.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** This class manages the process of downloading, restarting, and managing downloads in the background. 
 *  @see UserDatabase
 */
public class DownloadsManager extends Service {
	
	/**
	 * Rowid of the row being transferred, or 0 when none is. deleteDownloadedFile sets it to 0 to
	 * make the copy loop break on its next chunk.
	 */
	private static int currentDownloadRowid = 0;
    Timer updateTimer = new Timer();
    
    static DownloadsManager runningService;
	static boolean sRunning = false;
	/**
	 * Static list shared by all callers, so a listener stays registered until removeListener is
	 * called. notifyListeners is also called from the download worker thread, so callbacks may run
	 * off the main thread.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public interface DownloadListener {
		public void downloadsChanged();
	}

	/**
	 * Subscribes to notifications about changes in the download status of various objects.
	 * @param listener An object implementing the DownloadListener.downloadsChanged callback
	 */
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	static void notifyListeners() {	    
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}
	
	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		
        // The first run has no delay and later runs come every 60,000 ms (one minute). The
        // isRunning check skips work once stopService or onDestroy has cleared the flag.
        updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (DownloadsManager.isRunning()) {
    				checkForDownloads();
    			}
			}
        }, 0, 60000);

	}
	
	/** Deletes the downloaded file and its entry in the user database. */
	public static void deleteDownloadedFile(String id, Context ctx) {
		// Parses id as an int, so a non-numeric id throws. Zeroing the current rowid makes the
		// running copy loop break and skip its final status update. The query expects id to name
		// an existing row, since the cursor is read without checking for a row.
		if (currentDownloadRowid == Integer.parseInt(id)) {
			currentDownloadRowid = 0;
		}
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] {id});
		c.moveToFirst();
        String path = c.getString(0);
        c.close();
        if (path != null && path.length() > 0) {
        	File f = new File(path);
        	if (f != null && f.exists()) {
        		f.delete();
        	}
        }
        
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {id});
	}

	private void checkForDownloads() {
		try {	
			if (currentDownloadRowid == 0) {
    			startNextDownload();
    		}
	    	// Removes exhibitor handout downloads whose handout no longer exists for that
	    	// exhibitor in FMDatabase, or whose removeAfter time has passed. removeAfter is
	    	// compared in seconds, which is why the current time is divided by 1000. The file and
	    	// the userDownloads row are both deleted.
	    	Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'exhibitorHandout'", null);
	    	while (c.moveToNext()) {
	    		Cursor hand = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitorHandouts.rowid FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE exhibitors.serverId = ? AND exhibitorHandouts.serverId = ? AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?)", new String[] {c.getString(2), c.getString(1), Long.toString(new Date().getTime()/1000)});
	    		if (!hand.moveToFirst()) {
	    			try {
		    			File f = new File(c.getString(3));
		    			f.delete();
		    		} catch (Exception e) {}
		    		UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {c.getString(0)});
	    		}
	    		hand.close();
	    	}
	    	c.close();
	    	
	    	// Same pruning as above for session handouts, matched through the owning session's
	    	// serverId.
	    	c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout'", null);
	    	while (c.moveToNext()) {
	    		Cursor hand = FMDatabase.getDatabase(this).rawQuery("SELECT sessionHandouts.rowid FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE sessions.serverId = ? AND sessionHandouts.serverId = ? AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)", new String[] {c.getString(2), c.getString(1), Long.toString(new Date().getTime()/1000)});
	    		if (!hand.moveToFirst()) {
	    			try {
		    			File f = new File(c.getString(3));
		    			f.delete();
	    			} catch (Exception e) {}
	    			UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] {c.getString(0)});
	    		}
	    		hand.close();
	    	}
	    	c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getFileName(long objectRowId, String objectName, String url){
		String[] parts = url.split("\\.");
		// Example: name "Keynote Slides", rowid 12 and url ending "deck.pdf" give
		// "Keynote_Slides_12.pdf". The extension is whatever follows the last dot in the url, so a
		// query string such as "pdf?v=2" is kept. Path separators are then replaced so the name
		// cannot point into another directory.
		String fileName = objectName.replaceAll(" ", "_") + "_" + Long.toString(objectRowId) + "." + parts[parts.length - 1];
		return fileName.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}
	
	private void startNextDownload(){
    	SQLiteDatabase db = UserDatabase.getDatabase(this);
    	// A row is eligible when it is not completed and was never tried, was last tried over 30
    	// minutes ago (1000*60*30 = 1,800,000 ms), or has status 0, which addDownload and
    	// restartDownload set. The oldest attempt is taken first; in SQLite, NULL lastAttempt
    	// values sort ahead of the others.
    	Cursor c = db.rawQuery("SELECT rowid, url, lastAttempt, name FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL OR lastAttempt < ? OR status = 0) ORDER BY lastAttempt", new String[] {Long.toString(new Date().getTime() - 1000*60*30)});
    	if (c.moveToNext()) {
    		currentDownloadRowid = c.getInt(0);
    		final String url = c.getString(1);
    		String name = c.getString(3);
    		File temp = null;
    		
			try {
				// The file goes to external storage when getExternalStorage succeeds. temp stays
				// null only if this throws, which triggers the internal-storage fallback below.
				temp = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, name, url));				
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			
			if (temp == null) { // External storage didn't work, fall back to internal storage.
                try { 
                	temp = this.getFileStreamPath(getFileName(currentDownloadRowid, name, url));                	
                } catch (Exception exc) {
                	exc.printStackTrace();
                }
			}
    		
    		final File existingFile = temp;
    		// Stamps the attempt in milliseconds. After a failure sets status 2, this stamp keeps
    		// the row out of the query above for 30 minutes.
    		db.execSQL("UPDATE userDownloads SET lastAttempt = ?, completed = null, amountCompleted = 0 WHERE rowid = ?", new Object[] {(new Date()).getTime(), currentDownloadRowid});
    		Thread th = new Thread(new Runnable() {
    			@Override
					public void run() {
						UserDatabase.logAction(DownloadsManager.this,  "Download Started", url);
    					FileOutputStream currentDownload = null;
    					try {
    						HttpClient c = new DefaultHttpClient();
							HttpGet g = new HttpGet(url);
							long size = existingFile.length();
							// Resumes a partial file. Example: with 5000 bytes already on disk,
							// the request asks for "bytes=5000-".
							if (size  > 0){
								g.setHeader("Range", "bytes=" + Long.toString(size) + "-");
							}
				
							HttpResponse resp = c.execute(g);
							if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() <= 299) {
								HttpEntity entity = resp.getEntity();
								InputStream in = entity.getContent();
								Header contentRange = resp.getFirstHeader("Content-Range");
								Header contentSizeHeader = resp.getFirstHeader("Content-Length");
								Long contentSize = 0L;
								if (contentSizeHeader != null){
									contentSize = Long.parseLong(contentSizeHeader.getValue());
								}
								Long totalSize = contentSize;
								
								long available = SyncEngine.getStorageSpace(existingFile.getParent());
								// The space check uses Content-Length alone, which is the size of
								// the part being sent. When that header is missing, the size is 0
								// and the check passes.
								if (available >= totalSize) {
									Boolean append = false;								
									// A Content-Range header means the server sent only the
									// remainder, so the bytes are appended. Example: 5000 bytes
									// kept plus a Content-Length of 3000 gives a totalSize of
									// 8000. Without that header the server sent the whole file, so
									// the count restarts at 0 and the file is overwritten.
									if (contentRange != null){
										append = true;
										totalSize += size; // the whole file: the bytes kept and this part
									}else{
										size = 0;
									}
									currentDownload = new FileOutputStream(existingFile, append);
									
									byte[] buffer = new byte[1024];
									int i = 0;
									int bytesRead = 0;
									long lastUpdate = System.currentTimeMillis();
									while ((bytesRead = in.read(buffer)) > 0) {
										currentDownload.write(buffer, 0, bytesRead);
										size += bytesRead;
										if (currentDownloadRowid == 0) {
											break;
										}
										// Progress is written at most every 100 chunks and 300 ms
										if (i++ % 100 == 0 && lastUpdate + 300 < System.currentTimeMillis()) {
											lastUpdate = System.currentTimeMillis();
											db.execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object[] {totalSize, size, currentDownloadRowid});
										}
									}
									
									if (currentDownloadRowid != 0) {
										// A short read marks the row as status 2 (incomplete).
										// When Content-Length was missing, totalSize is 0, so any
										// amount read counts as complete.
										if (size < totalSize) {
											db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
										} else {
											currentDownload.close();
											db.execSQL("UPDATE userDownloads SET completed = 1, status = 1, localPath = ? WHERE rowid = ?", new Object[] {existingFile.getAbsolutePath(), currentDownloadRowid});
											UserDatabase.logAction(DownloadsManager.this,  "Download Completed", url);
										}
									}
									
									// Clears the marker and chains to the next eligible row, which
									// starts another worker thread from this one.
									notifyListeners();
									currentDownloadRowid = 0;
									startNextDownload();
								} else {
									// Not enough space: the row is dropped and
									// removePendingDownloads clears stale incomplete rows, so the
									// queue stops here instead of chaining.
									notifyOutOfSpaceError();
									db.execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[] {currentDownloadRowid});
									currentDownloadRowid = 0;
									removePendingDownloads();
								}
								
							} else {
								// A refused download fails like a broken connection: status 2, next download.
								throw new IOException("HTTP " + resp.getStatusLine().getStatusCode());
							}
    					} catch (IOException ioe){
    						ioe.printStackTrace();
    						long available = SyncEngine.getStorageSpace(existingFile.getParent());
    						// Fewer than 1024 units left counts as out of space. The row and its
    						// partial file are removed and the chain stops. Otherwise the row gets
    						// status 2 and the next download starts.
    						if (available < 1024) {  						
    							// insufficient space
    							notifyOutOfSpaceError();
    							db.execSQL("DELETE FROM userDownloads WHERE rowid = ?", new Object[] {currentDownloadRowid});
    							if (existingFile != null){
		    						existingFile.delete();
		    					}
    							currentDownloadRowid = 0;
	    						if (currentDownload != null) {
	    							try { currentDownload.close(); }
	    							catch (IOException closeErr) { }
	    						}
	    						removePendingDownloads();
    						} else {
    							FMApplication.handleSilentException(ioe);
		    					db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
		    					currentDownloadRowid = 0;
		    					if (currentDownload != null) {
			    					try {
			    						currentDownload.close();
			    					} catch (IOException closeErr) { }
		    					}
			    				startNextDownload();
    						}
    						
    					} catch (Exception e) {
    						// Any other failure marks the download as failed and moves on to the next one.
    						e.printStackTrace();
    						FMApplication.handleSilentException(e);
	    					db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new Object[] {currentDownloadRowid});
	    					currentDownloadRowid = 0;
	    					if (currentDownload != null) {
		    					try {
		    						currentDownload.close();
		    					} catch (IOException closeErr) { }
	    					}
		    				startNextDownload();
    					}
					}
				});
    		
    		th.start();
    	}
    	c.close();
	}
	
	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	protected void notifyOutOfSpaceError(){	
		FMPanesActivity.onOutOfSpace(this);
	}
	
	protected void removePendingDownloads(){
		// try to cleanup anything incomplete
		try {
			// Deletes incomplete rows never tried or last tried more than 30 minutes ago. Rows
			// attempted recently, including the one that just failed, are left alone.
			UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?)", new Object[]{Long.toString(new Date().getTime() - 1000*60*30)});
		} catch (Exception exc) {
			exc.printStackTrace();	
		}
	}
	
	public static void addDownload(Context ctx, String type, String owningId, String owningName,
			String id, String name, String url) {
		// Status 0 makes the new row eligible at once. runningService is set only in onStart, so
		// on a first start the immediate check below is skipped and the timer's first run picks
		// the row up.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url, status) values (?, ?, ?, ?, ?, ?, 0)", 
				new String[] {type, owningId, owningName, id, name, url});
		
		DownloadsManager.notifyListeners();
		DownloadsManager.startServiceIfNeeded(ctx);
		if (runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
			runningService.checkForDownloads();
		}
	}
	
	/** Resets a download to its 'not downloaded' form, so it can become
	 *  the current download and be redownloaded without much fuss 
	 */
	public static void restartDownload(final Context ctx, Long rowid) {
		// Status 0 lets an incomplete row be picked again without the 30-minute wait.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET status = 0 WHERE rowid = ?", 
				new String[] {Long.toString(rowid)});
		
		DownloadsManager.notifyListeners();
		DownloadsManager.startServiceIfNeeded(ctx);
		if (runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
			runningService.checkForDownloads();
		}
	}
	
	public static void stopService(Context ctx) {
		if (isRunning()) {
			// The flags are cleared before stopping so a timer run already queued does nothing;
			// onDestroy cancels the timer.
			sRunning = false;
			runningService = null;
			ctx.stopService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
	public static boolean hasActiveDownload(Context ctx) {
		// True while any row is incomplete, including rows that failed with status 2.
		return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
	}
}
