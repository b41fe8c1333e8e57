/*
 * Shows the user's downloads grouped into sections, then a section of files offered from the
 * user's bookmarks, and lets the user open, queue, restart or delete them. InitializeDownloadsTask
 * builds the list off the UI thread: addDownloadedItems reads userDownloads and collects their
 * URLs, and addDownloadOptions then leaves those URLs out of its bookmark queries. A Timer posts
 * updateList through handler, which reloads only the progress map and redraws rows. refreshList
 * rebuilds everything when DownloadsManager reports a change. Taps open files or confirm a
 * download, and long presses fill deleteIds and switch the action bar into delete mode.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the list's click and long-click listener and as a DownloadsManager listener. The list
 * listeners are attached in setupDownloadsList, and the download listener is registered only
 * between onStart and onStop.
 */
public class DownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadsManager.DownloadListener {

    public DownloadsFragment() {
        // Gives the inherited fragmentTag the value of TAG at construction, before any lifecycle
        // method runs.
        this.fragmentTag = TAG;
    }

    public static final String TAG = "DownloadsFragment";
    /**
     * Language code from SyncEngine, read in init and passed to the session, exhibitor and product
     * translation lookups when naming bookmark options.
     */
    String language;
    /**
     * True while the user is picking completed downloads to delete. It switches the action bar to
     * Delete/Cancel and makes getView show check marks for ids in deleteIds.
     */
    boolean isDeleteMode = false;
    /**
     * Set by addDownloadedItems to whether the userDownloads query returned any row.
     */
    boolean hasDownloadedItems = false;
    /**
     * Saved scroll state: the index of the first visible row and its pixel offset. The scroll
     * listener updates them and setupDownloadsList restores them after each adapter rebuild.
     */
    int listPosn = 0;
    int top = 0;
    /**
     * Periodic refresh timer. Its task runs on a Timer thread and only posts updateList to
     * handler. It is null when no refresh is scheduled.
     */
    Timer timer;
    /**
     * Section names shared between addDownloadedItems and isDownloadInNewSection while the cursor
     * is walked. They carry no meaning outside that loop.
     */
    String currentSection;
    String previousSection;
    /**
     * Bound to the looper of the thread that constructs the fragment, so work posted from the
     * Timer thread runs there rather than on the Timer thread.
     */
    Handler handler = new Handler();
    /**
     * Download options found from bookmarks. Each InitializeDownloadsTask swaps in a new list
     * before addDownloadOptions appends to it. The Download All button and downloadAll read
     * whichever list is current.
     */
    List<DownloadItem> bookmarkDownloads;
    ImageView downloadAll;
    /**
     * userDownloads rowids selected for bulk delete. It is created in init and emptied after
     * deletion or on Cancel.
     */
    List<Long> deleteIds;
    /**
     * Maps a userDownloads rowid to amountCompleted for downloads still in progress. getView shows
     * "Downloading" when a key is present and "Queued" otherwise. Each read replaces the whole map
     * rather than updating it.
     */
    Map<Long, Long> downloadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Names the timed action before init starts the first load.
        setTimedAction("Downloads");
        init();
    }

    @Override
    public void downloadsChanged() {
        // DownloadsManager callback. A queue change can add or remove rows, so the whole adapter
        // is rebuilt rather than only redrawn.
        refreshList();
    }

    private void init() {
        // The dialog stays up until the first InitializeDownloadsTask finishes and calls
        // dismissProgressDialog.
        showProgressDialog();
        setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));
        language = SyncEngine.getLanguage(activity);
        // deleteIds must exist before any long click or getView call reads it, so it is created
        // before the first load starts.
        deleteIds = new ArrayList<Long>();
        // Runs unconditionally, unlike refreshList, which skips the load while DownloadsManager is
        // not running.
        new InitializeDownloadsTask().execute();
    }

    protected ProgressDialog progressDialog;

    /**
     * Shows the "Loading..." progress dialog.
     */
    private void showProgressDialog() {
        // The dialog is built once and reused; later calls only show it again. Because it is
        // cancelable, the user can close it with back while the list loads.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    /**
     * Dismisses the current progress dialog.
     */
    private void dismissProgressDialog() {
        // Guarded so a call made before showProgressDialog, or after the user cancelled the
        // dialog, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening starts here and stops in onStop, so downloadsChanged rebuilds the list only
        // while the fragment is started.
        DownloadsManager.addListener(this);
        // Rebuilds the list on every start so changes made while the fragment was stopped appear.
        refreshList();
        // Schedules updateList with no delay and then every 1000 ms. TimerTask runs on a
        // background thread, so the view work is posted to handler instead of being done directly.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onStop() {
        // Unregistering and cancelling before super.onStop stops further callbacks and timer
        // ticks. timer is set to null so InitializeDownloadsTask can tell that no refresh is
        // scheduled.
        DownloadsManager.removeListener(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    protected void updateList() {
        // Skipped when the fragment is detached, because the task touches activity and parentView.
        // Also skipped when DownloadsManager is not running, so the once-a-second tick does no
        // work then.
        if (isAdded() && DownloadsManager.isRunning()) {
            new UpdateDownloadsTask().execute();
        }
    }

    protected void refreshList() {
        // Same guards as updateList, but this rebuilds the adapter, the bookmark options and the
        // Download All state instead of only redrawing progress.
        if (isAdded() && DownloadsManager.isRunning()) {
            new InitializeDownloadsTask().execute();
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {

        // The branch follows isDeleteMode: normal mode shows one Download All icon, and delete
        // mode shows Delete and Cancel text buttons. The action bar is therefore rebuilt after
        // each change of that flag, as the code does after every toggle.
        if (!isDeleteMode) {
            downloadAll = new ImageView(activity);
            downloadAll.setClickable(true);
            downloadAll.setImageResource(R.drawable.downloads_square);
            downloadAll.setScaleType(ImageView.ScaleType.FIT_XY);
            // Starts enabled only if the last load found bookmark options. InitializeDownloadsTask
            // also greys it out with a color filter when there are none.
            downloadAll.setEnabled(bookmarkDownloads != null && bookmarkDownloads.size() > 0);
            downloadAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, because bookmarkDownloads is replaced on each
                    // reload and may have become empty since the button was drawn.
                    if (bookmarkDownloads != null && bookmarkDownloads.size() > 0) {
                        UserDatabase.logAction(activity, "Download All Button Clicked");
                        // The dialog below only reports that the items were queued; the queuing
                        // itself happens inside the connectivity callback in downloadAll.
                        downloadAll();

                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle(SyncEngine.localizeString(activity, "Download"));
                        alertDialog.setMessage(SyncEngine.localizeString(activity, "All bookmarked items have been queued for download"));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
            menuItems.add(downloadAll);
        } else {
            TextView confirm = new TextView(activity);
            confirm.setText(SyncEngine.localizeString(activity, "Delete"));
            confirm.setClickable(true);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayDeleteConfirmation();
                }
            });
            menuItems.add(confirm);

            TextView cancel = new TextView(activity);
            cancel.setText(SyncEngine.localizeString(activity, "Cancel"));
            cancel.setClickable(true);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving delete mode drops the whole selection, and the redraw replaces the
                    // check marks with arrows.
                    isDeleteMode = false;
                    deleteIds.clear();
                    updateActionBarMenu();
                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                    lv.invalidateViews();
                }
            });
            menuItems.add(cancel);
        }
    }

    protected void displayDeleteConfirmation() {
        // Displays a confirmation dialog before deleting the selected downloaded items
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "downloadBulkDeleteTitle", "Delete Downloads"));
        builder.setMessage(SyncEngine.localizeString(activity,
                                                     "downloadBulkDeleteText",
                                                     "The selected items will be permanently deleted from this device."));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletion runs before delete mode is turned off. bulkDelete also empties
                // deleteIds and starts a rebuild.
                bulkDelete();
                dialog.dismiss();
                isDeleteMode = false;
                updateActionBarMenu();
                ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.invalidateViews();
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    protected void bulkDelete() {
        // Each id is a userDownloads rowid and is passed to DownloadsManager as text; for example,
        // 42 becomes "42".
        for (Long id : deleteIds) {
            DownloadsManager.deleteDownloadedFile(Long.toString(id), activity);
        }
        // Clearing after the loop keeps the selection in step with the rows the following rebuild
        // will show.
        deleteIds.clear();
        refreshList();
    }

    protected void downloadAll() {
        // Add all available bookmarked items to the download queue
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

            @Override
            public void onConnectionEstablished() {
                // Iterates the list as it stands when the connection callback fires. Abstract
                // options carry the paper serverId and the papers rowid, so they pass the serverId
                // in the owning-id slot, no owning name, and the rowid as text in the item-id
                // slot. Every other option passes owningId, owningName and serverId.
                for (DownloadItem item : bookmarkDownloads) {
                    if (SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").equals(item.type)) {
                        DownloadsManager.addDownload(activity, getDownloadItemType(item), item.serverId, null, Long.toString(item.rowid), item.name, item.url);
                    } else {
                        DownloadsManager.addDownload(activity, getDownloadItemType(item), item.owningId, item.owningName, item.serverId, item.name, item.url);
                    }
                    // Called after each queued item so a progress redraw is requested as downloads
                    // are added.
                    updateList();
                }
            }
        });
    }

    private SeparatedListAdapter getAdapter() {
        // Runs on the background thread of InitializeDownloadsTask.
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        List<String> downloadedUrls = new ArrayList<String>();
        // Order matters. addDownloadedItems fills downloadedUrls, and addDownloadOptions uses that
        // list to leave out files already in userDownloads, so a file already downloaded is not
        // offered again.
        addDownloadedItems(adapter, downloadedUrls);
        addDownloadOptions(adapter, downloadedUrls);
        return adapter;
    }

    private void updateNothingVisibility(TextView nothing, int count) {
        if (count == 0) {
            nothing.setVisibility(View.VISIBLE);
        } else {
            nothing.setVisibility(View.GONE);
        }
    }

    protected void getDownloadProgress() {
        // A fresh map replaces the old one, so an entry disappears as soon as its row leaves
        // status 0. A row that is missing from the map but not completed is then drawn as Queued.
        downloadProgress = new HashMap<Long, Long>();
        Cursor downloadsCursor = null;
        try {
            downloadsCursor = UserDatabase.getDatabase(activity)
                    .rawQuery("SELECT rowid, amountCompleted FROM userDownloads WHERE status = 0", null);
            if (downloadsCursor.moveToFirst()) {
                downloadProgress.put(downloadsCursor.getLong(0), downloadsCursor.getLong(1));
            }
        } catch (Exception ex) {
            // A failed read is reported and leaves the map as filled so far, rather than stopping
            // the periodic refresh.
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (downloadsCursor != null) {
                downloadsCursor.close();
            }
        }
    }

    protected void addDownloadedItems(SeparatedListAdapter adapter, List<String> downloadedUrls) {
        // Items of the section being built. They are handed to a DownloadsListAdapter when the
        // section changes.
        List<DownloadItem> tempList = new ArrayList<DownloadItem>();
        SimpleDateFormat captionFormat = Utils.getDateTimeFormat(activity);
        // Reset here too, because the rebuild seeds the progress entry from the first row.
        downloadProgress = new HashMap<Long, Long>();
        Cursor downloadsCursor = null;
        try {
            // Excludes preloaded rows and rows of type 'document'. Ordering by upper(owningName)
            // and then upper(name) puts rows with the same owner next to each other regardless of
            // case, which the section-break check below relies on.
            downloadsCursor = UserDatabase.getDatabase(activity)
                    .rawQuery("SELECT rowid, name, type, owningName, url, lastAttempt, completed, amountCompleted, totalSize, owningServerId, status FROM userDownloads WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' ORDER BY upper(owningName), upper(name)",
                              null);
            if (downloadsCursor.moveToFirst()) {
                // The flag and the first section are set only when at least one row exists.
                hasDownloadedItems = true;
                currentSection = setCurrentSection(downloadsCursor);
                // First item is special since there's nothing to compare it to
                String type = downloadsCursor.getString(2);
                // Arguments follow the SELECT columns. completed is stored as 1 or 0 and becomes a
                // boolean, lastAttempt becomes caption text through the locale's date-time format,
                // and status is kept raw for getView's error check.
                DownloadItem download = new DownloadItem(downloadsCursor.getLong(0),
                                                         downloadsCursor.getString(1),
                                                         type,
                                                         downloadsCursor.getString(3),
                                                         downloadsCursor.getString(4),
                                                         captionFormat.format(new Date(downloadsCursor.getLong(5))),
                                                         downloadsCursor.getInt(6) == 1,
                                                         downloadsCursor.getLong(7),
                                                         downloadsCursor.getLong(8),
                                                         downloadsCursor.getString(9),
                                                         downloadsCursor.getInt(10));

                // Only unfinished downloads get a progress entry; completed ones are drawn without
                // a bar.
                if (!download.completed) {
                    downloadProgress.put(download.rowid, download.amountCompleted);
                }
                tempList.add(download);
                previousSection = currentSection;
                // URL column 4 is recorded so addDownloadOptions can exclude it.
                downloadedUrls.add(downloadsCursor.getString(4));

                while (downloadsCursor.moveToNext()) {
                    currentSection = setCurrentSection(downloadsCursor);
                    // A new section starts whenever the section name differs from the previous
                    // row's. For example, owners A, A and B give a section A with two items and a
                    // section B with one.
                    if (isDownloadInNewSection()) {
                        // Commit the previous section and start over
                        adapter.addSection(previousSection, new DownloadsListAdapter(activity, tempList));
                        // A new list is started rather than clearing the old one, because the
                        // committed adapter keeps a reference to the old list as its items.
                        tempList = new LinkedList<DownloadItem>();
                    }
                    type = downloadsCursor.getString(2);
                    previousSection = currentSection; // Set previous for comparison in the next iteration
                    tempList.add(new DownloadItem(downloadsCursor.getLong(0),
                                                  downloadsCursor.getString(1),
                                                  type,
                                                  downloadsCursor.getString(3),
                                                  downloadsCursor.getString(4),
                                                  captionFormat.format(new Date(downloadsCursor.getLong(5))),
                                                  downloadsCursor.getInt(6) == 1,
                                                  downloadsCursor.getLong(7),
                                                  downloadsCursor.getLong(8),
                                                  downloadsCursor.getString(9),
                                                  downloadsCursor.getInt(10)));
                    downloadedUrls.add(downloadsCursor.getString(4));
                }
                // Always commit the ending section
                adapter.addSection(previousSection, new DownloadsListAdapter(activity, tempList));
            } else { // No downloads currently
                hasDownloadedItems = false;
            }
        } catch (Exception ex) {
            // An exception partway through the rows is reported. Sections committed before it stay
            // in the adapter, and the cursor is still closed in finally.
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (downloadsCursor != null) {
                downloadsCursor.close();
            }
        }
    }

    protected void addDownloadOptions(SeparatedListAdapter adapter, List<String> downloadedUrls) {
        // downloadedPlaceholders is shared by every query below. Each query appends downloadedUrls
        // after its own ids so those values fill its NOT IN list.
        int downloadedCount = downloadedUrls.size();
        String downloadedPlaceholders = Utils.createQueryPlaceholders(downloadedCount);
        // Current time in whole seconds, compared with holdUntil and removeAfter; for example,
        // 90500 ms becomes "90".
        String nowTimestamp = Long.toString(new Date().getTime() / 1000);
        // First look for relevant abstracts
        List<String> abstractBookmarkIds = UserDatabase.getBookmarkedAbstractIds(activity);
        // Each block runs only when the user has bookmarks of its kind, so no query is built with
        // an empty IN list.
        if (abstractBookmarkIds.size() > 0) {
            List<String> paramList = new ArrayList<String>();
            // Make sure we pick up any abstracts that have full papers available to download
            paramList.addAll(abstractBookmarkIds);
            paramList.addAll(downloadedUrls);
            // Values must follow the placeholder order in the SQL: bookmark ids for IN, then
            // downloaded URLs for NOT IN. For example, 2 ids and 3 URLs give 5 values, and the
            // first 2 bind to the id list.
            String[] params = paramList.toArray(new String[paramList.size()]);
            String placeholders = Utils.createQueryPlaceholders(abstractBookmarkIds.size());
            Cursor abstracts = null;
            try {
                abstracts = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT papers.serverId, papers.name, papers.fullPaper, papers.rowid FROM papers WHERE fullPaper IS NOT NULL AND fullPaperIsDownload = 1 AND papers.serverId IN ("
                                          + placeholders + ") AND papers.fullPaper NOT IN (" + downloadedPlaceholders + ") ORDER BY papers.name", params);
                while (abstracts.moveToNext()) {
                    // Abstract options use the paper serverId as both serverId and owningId, an
                    // empty owner name and the localized "Abstract" type. rowid is set afterwards
                    // so it can be passed on when the item is queued.
                    DownloadItem item = new DownloadItem(abstracts.getString(0), abstracts.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                   "Abstract",
                                                                                                                                   "Abstract",
                                                                                                                                   "Abstracts"),
                                                         "",
                                                         abstracts.getString(2),
                                                         abstracts.getString(0));
                    item.rowid = abstracts.getLong(3);
                    bookmarkDownloads.add(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (abstracts != null) {
                    abstracts.close();
                }
            }
        }
        // Then relevant handouts for sessions and exhibitors bookmarked
        List<String> sessionBookmarkIds = UserDatabase.getBookmarkedScheduleIds(activity);
        if (sessionBookmarkIds.size() > 0) {
            List<String> paramList = new ArrayList<String>();
            // The two timestamps come first because the holdUntil < ? and removeAfter > ?
            // conditions precede the IN list. A handout with those bounds set is offered only
            // inside that window.
            paramList.add(nowTimestamp);
            paramList.add(nowTimestamp);
            paramList.addAll(sessionBookmarkIds);
            paramList.addAll(downloadedUrls);
            String[] params = paramList.toArray(new String[paramList.size()]);
            String placeholders = Utils.createQueryPlaceholders(sessionBookmarkIds.size());
            Cursor sessionHandouts = null;
            try {
                sessionHandouts = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT sessionHandouts.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessions.rowId, sessions.serverId FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId INNER JOIN schedules ON sessions.rowid = schedules.sessionId WHERE (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?) AND schedules.serverId IN ("
                                          + placeholders + ") AND sessionHandouts.permalink NOT IN (" + downloadedPlaceholders + ") ORDER BY sessions.title, sessionHandouts.name",
                                  params);
                while (sessionHandouts.moveToNext()) {
                    // The session title is looked up in the chosen language using the session
                    // rowid from column 4. Column 5, the session serverId, becomes the owning id.
                    String name = Utils.getSessionTranslation(activity, "title", sessionHandouts.getString(2), language, sessionHandouts.getString(4));
                    bookmarkDownloads.add(new DownloadItem(sessionHandouts.getString(0), sessionHandouts.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                                 "Event"),
                                                           name,
                                                           sessionHandouts.getString(3),
                                                           sessionHandouts.getString(5)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (sessionHandouts != null) {
                    sessionHandouts.close();
                }
            }
        }
        // Exhibitor handouts and exhibitor videos share the same bookmark ids and placeholders.
        List<String> exhibitorBookmarkIds = UserDatabase.getBookmarkedExhibitorIds(activity);
        if (exhibitorBookmarkIds.size() > 0) {
            List<String> paramList = new ArrayList<String>();
            paramList.add(nowTimestamp);
            paramList.add(nowTimestamp);
            paramList.addAll(exhibitorBookmarkIds);
            paramList.addAll(downloadedUrls);
            String[] params = paramList.toArray(new String[paramList.size()]);
            String placeholders = Utils.createQueryPlaceholders(exhibitorBookmarkIds.size());
            Cursor exhibitorHandouts = null;
            try {
                exhibitorHandouts = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT exhibitorHandouts.serverId, exhibitorHandouts.name, exhibitors.name, exhibitorHandouts.permalink, exhibitors.rowid, exhibitors.serverId FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE (exhibitorHandouts.holdUntil IS NULL OR exhibitorHandouts.holdUntil < ?) AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?) AND exhibitors.serverId IN ("
                                          + placeholders + ") AND exhibitorHandouts.permalink NOT IN (" + downloadedPlaceholders + ") ORDER BY exhibitors.name, exhibitorHandouts.name",
                                  params);
                while (exhibitorHandouts.moveToNext()) {
                    String name = Utils.getExhibitorTranslation(activity, "name", exhibitorHandouts.getString(2), language, exhibitorHandouts.getString(4));
                    bookmarkDownloads.add(new DownloadItem(exhibitorHandouts.getString(0), exhibitorHandouts.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                                     "Exhibitor"),
                                                           name,
                                                           exhibitorHandouts.getString(3),
                                                           exhibitorHandouts.getString(5)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (exhibitorHandouts != null) {
                    exhibitorHandouts.close();
                }
            }

            // The video query has no time-window conditions, so both leading timestamps are
            // removed to keep the later values aligned with their placeholders. Each remove(0)
            // drops whatever is at index 0, so two calls drop both timestamps.
            paramList.remove(0);
            paramList.remove(0);
            String[] params2 = paramList.toArray(new String[paramList.size()]);
            // Add exhibitor videos to bookmarked list
            Cursor exhibitorVideos = null;
            try {
                exhibitorVideos = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT exhibitorVideos.serverId, exhibitorVideos.name, exhibitors.name, exhibitorVideos.permalink, exhibitors.rowid, exhibitors.serverId FROM exhibitorVideos INNER JOIN exhibitors ON exhibitorVideos.exhibitorId = exhibitors.rowid WHERE format = 'mp4' AND exhibitors.serverId IN ("
                                          + placeholders + ") AND exhibitorVideos.permalink NOT IN (" + downloadedPlaceholders + ") ORDER BY exhibitors.name, exhibitorVideos.name", params2);
                while (exhibitorVideos.moveToNext()) {
                    String name = Utils.getExhibitorTranslation(activity, "name", exhibitorVideos.getString(2), language, exhibitorVideos.getString(4));
                    bookmarkDownloads.add(new DownloadItem(exhibitorVideos.getString(0), exhibitorVideos.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                                  "Exhibitor"),
                                                           name,
                                                           exhibitorVideos.getString(3),
                                                           exhibitorVideos.getString(5)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (exhibitorVideos != null) {
                    exhibitorVideos.close();
                }
            }
        }
        List<String> productBookmarkIds = UserDatabase.getBookmarkedProductIds(activity);
        // Product blocks bind no timestamps. Handouts and videos use the same params array because
        // both queries have the same placeholder layout.
        if (productBookmarkIds.size() > 0) {
            List<String> paramList = new ArrayList<String>();
            paramList.addAll(productBookmarkIds);
            paramList.addAll(downloadedUrls);
            String[] params = paramList.toArray(new String[paramList.size()]);
            String placeholders = Utils.createQueryPlaceholders(productBookmarkIds.size());
            Cursor productHandouts = null;
            try {
                productHandouts = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT productHandouts.rowid, productHandouts.title, products.name, productHandouts.url, products.serverId FROM productHandouts INNER JOIN products ON productHandouts.productId = products.rowid WHERE products.serverId IN ("
                                          + placeholders + ") AND productHandouts.url NOT IN (" + downloadedPlaceholders + ") ORDER BY products.name, productHandouts.title", params);
                while (productHandouts.moveToNext()) {
                    String name = Utils.getProductTranslation(activity, "name", productHandouts.getString(2), language, productHandouts.getString(4));
                    // Product options use the rowid constructor, so serverId is null and equals
                    // falls back to rowid.
                    bookmarkDownloads.add(new DownloadItem(productHandouts.getLong(0), productHandouts.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                                "Product"),
                                                           name,
                                                           productHandouts.getString(3),
                                                           productHandouts.getString(4)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (productHandouts != null) {
                    productHandouts.close();
                }
            }
            Cursor productVideos = null;
            try {
                productVideos = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT DISTINCT productVideos.rowid, productVideos.title, products.name, productVideos.url, products.serverId FROM productVideos INNER JOIN products ON productVideos.productId = products.rowid WHERE products.serverId IN ("
                                          + placeholders + ") AND productVideos.url NOT IN (" + downloadedPlaceholders + ") ORDER BY products.name, productVideos.title", params);
                while (productVideos.moveToNext()) {
                    String name = Utils.getProductTranslation(activity, "name", productVideos.getString(2), language, productVideos.getString(4));
                    bookmarkDownloads.add(new DownloadItem(productVideos.getLong(0), productVideos.getString(1), SyncEngine.localizeString(activity,
                                                                                                                                             "Product"),
                                                           name,
                                                           productVideos.getString(3),
                                                           productVideos.getString(4)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (productVideos != null) {
                    productVideos.close();
                }
            }
        }
        // The bookmark section is added after all downloaded-item sections, sorted with
        // DownloadComparator, and is omitted when empty.
        if (bookmarkDownloads.size() > 0) {
            Collections.sort(bookmarkDownloads, new DownloadComparator());
            adapter.addSection(SyncEngine.localizeString(activity, "Downloads from Bookmarks"),
                               new DownloadsListAdapter(activity, bookmarkDownloads));
        }
    }

    /**
     * Orders options by type, then by owner name with null owners last, then by item name. For
     * example, two "Exhibitor" items with owners null and "B" compare as 1, so the null-owner item
     * sorts after. Equal owners, or two null owners, fall through to the name comparison.
     */
    class DownloadComparator implements Comparator<DownloadItem> {
        public int compare(DownloadItem left, DownloadItem right) {
            int cmp = left.type.compareTo(right.type);
            if (cmp == 0) {
                if (left.owningName != null && right.owningName != null) {
                    cmp = left.owningName.compareTo(right.owningName);
                    if (cmp != 0) return cmp;
                } else if (left.owningName == null && right.owningName != null) {
                    return 1;
                } else if (right.owningName == null && left.owningName != null) {
                    return -1;
                }
                cmp = left.name.compareTo(right.name);
            }
            return cmp;
        }
    }

    /**
     * Compares the two fields set by the addDownloadedItems loop; equal names keep the row in the
     * same section.
     */
    private boolean isDownloadInNewSection() {
        return !currentSection.equals(previousSection);
    }

    /**
     * One list row. It is either a userDownloads record (isDownloadOption false, with completion,
     * progress and status) or a bookmark option not yet downloaded (isDownloadOption true, with
     * completed and status left null). Code that reads completed or status checks isDownloadOption
     * or null first, so a null is not unboxed.
     */
    class DownloadItem {

        public String name;
        public Long rowid;
        public String serverId;
        public String type;
        public String owningId;
        public String owningName;
        public String url;
        public String date;
        public Boolean completed;
        public Long amountCompleted;
        public Long totalSize;
        public Boolean isDownloadOption;
        public Integer status;
        public String localPath;

        /**
         * Used by HandleDownloadedItemTask, which fills only the fields it needs.
         */
        public DownloadItem() {}

        /**
         * Builds a downloaded record. serverId stays null, and the owner's server id is kept in
         * owningId.
         */
        public DownloadItem(Long rowId, String name, String type, String owningName, String url, String date, boolean completed, Long amountCompleted, Long totalSize, String owningId, int status) {
            this.rowid = rowId;
            this.serverId = null;
            this.name = name;
            this.type = type;
            this.owningId = owningId;
            this.owningName = owningName;
            this.url = url;
            this.date = date;
            this.completed = completed;
            this.amountCompleted = amountCompleted;
            this.totalSize = totalSize;
            this.isDownloadOption = false;
            this.status = status;
        }

        /**
         * Builds a bookmark option identified by server id. rowid starts null and may be set
         * afterwards, as abstracts do.
         */
        public DownloadItem(String serverId, String name, String type, String owningName, String url, String owningId) {
            this.rowid = null;
            this.serverId = serverId;
            this.name = name;
            this.type = type;
            this.owningId = owningId;
            this.owningName = owningName;
            this.url = url;

            this.isDownloadOption = true;
        }

        public DownloadItem(Long rowid, String name, String type, String owningName, String url, String owningId) {
            this.rowid = rowid;
            this.serverId = null;
            this.name = name;
            this.type = type;
            this.owningId = owningId;
            this.owningName = owningName;
            this.url = url;

            this.isDownloadOption = true;
        }

        /**
         * Items match by serverId when both have one, otherwise by rowid when both have one; any
         * other mix compares unequal. For example, two options with serverId "7" are equal even if
         * only one of them has a rowid.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof DownloadItem) {
                DownloadItem otherItem = (DownloadItem) other;
                if (serverId != null && otherItem.serverId != null) {
                    return serverId.equals(otherItem.serverId);
                } else if (rowid != null && otherItem.rowid != null) {
                    return rowid.equals(otherItem.rowid);
                }
            }
            return false;
        }
    }

    private String setCurrentSection(Cursor downloads) {
        String section;
        // Abstracts are grouped under their type, everything else under its owning name
        if (!downloads.isNull(2)
                && downloads.getString(2).equals(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"))) {
            section = downloads.getString(2);
        } else if (!downloads.isNull(3)) {
            section = downloads.getString(3);
        } else {
            String type = downloads.getString(2);
            // Rows with neither the abstracts type nor an owner fall into a generic section, named
            // for documents when the type is "document".
            section = type != null && type.equals("document") ? SyncEngine.localizeString(activity, "Show Documents") : SyncEngine.localizeString(activity, "Downloads");
        }
        return section;
    }


    /**
     * Adapter for one section. It reads the shared downloadProgress map and isDeleteMode when each
     * row is drawn, so invalidateViews is enough to show new progress or a new selection without a
     * rebuild.
     */
    private class DownloadsListAdapter extends BaseAdapter {
        Context ctx;
        List<DownloadItem> items;
        @SuppressWarnings("unused")
        Cursor downloadsCursor;

        public DownloadsListAdapter(Context ctx, List<DownloadItem> items) {
            super();
            this.ctx = ctx;
            this.items = items;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            DownloadItem item = items.get(position);
            // A handout option has no userDownloads rowid yet.
            return item.rowid != null ? item.rowid : -1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ListViewHolder holder;
            // Recycled rows keep their view lookups in a ListViewHolder tag, so findViewById runs
            // only when a row is first created. Every field below is reset on each call because a
            // recycled view still shows the previous item's state.
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(R.id.button);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);

                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            // Description parts are added in display order, and complete() is called after the
            // last one.
            ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);

            DownloadItem item = items.get(position);
            holder.listTitle.setText(item.name);
            cdm.add(item.name);
            cdm.add(item.date);

            // Downloads show their last-attempt date as the caption. Options show "type: owner",
            // or just the type when the owner is empty, and options without a type hide the
            // caption. For example, type "Event" and owner "Keynote" give "Event: Keynote".
            if (!item.isDownloadOption) {
                holder.listCaption.setText(item.date);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else if (item.type != null) {
                String caption = item.type;
                if (item.owningName != null && item.owningName.length() > 0) {
                    caption += ": " + item.owningName;
                }
                holder.listCaption.setText(caption);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            // Completed downloads get a grey caption and all other rows black. The colour is set
            // in both cases because rows are recycled.
            if (!item.isDownloadOption && item.completed) {
                holder.listCaption.setTextColor(Color.GRAY);
            } else {
                holder.listCaption.setTextColor(Color.BLACK);
            }

            // Unfinished downloads override the caption: Error, Downloading with a bar, or Queued,
            // chosen in that order.
            if (!item.isDownloadOption && !item.completed) {
                if (item.status > 1) { // Error
                    holder.listCaption.setText(SyncEngine.localizeString(activity, "Error"));
                    holder.listCaption.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                } else if (downloadProgress.containsKey(item.rowid)) { // Download in progress
                    // The bar's maximum is the total size and its progress the latest amount, both
                    // cut to int. For example, totalSize 2000000 with 500000 completed fills a
                    // quarter of the bar.
                    holder.progressBar.setMax(item.totalSize.intValue());
                    holder.progressBar.setProgress(downloadProgress.get(item.rowid).intValue());
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
                    holder.listCaption.setVisibility(View.VISIBLE);
                } else { // Queued
                    holder.progressBar.setVisibility(View.GONE);
                    holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
                    holder.listCaption.setVisibility(View.VISIBLE);
                }
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }

            holder.listImage.setVisibility(View.VISIBLE);
            if (item.url != null) {
                holder.listImage.setVisibility(View.VISIBLE);
                // The icon comes from the text after the last dot in the URL, lower-cased. For
                // example, "talk.MP4" gives "mp4" and the movie icon, while a URL without a dot is
                // compared whole and gets no icon. INVISIBLE keeps the icon's space so titles stay
                // aligned.
                String[] parts = item.url.split("\\.");
                if ("pdf".equals(parts[parts.length - 1].toLowerCase())) {
                    holder.listImage.setImageResource(R.drawable.pdf);
                    cdm.addLocalized("Type: pdf");
                } else if ("mp4".equals(parts[parts.length - 1].toLowerCase())) {
                    holder.listImage.setImageResource(R.drawable.movie);
                    cdm.addLocalized("Type: mp4");
                } else if ("mp3".equals(parts[parts.length - 1].toLowerCase())) {
                    holder.listImage.setImageResource(R.drawable.music);
                    cdm.addLocalized("Type: mp3");
                } else {
                    holder.listImage.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.listImage.setVisibility(View.INVISIBLE);
            }

            // A bold title marks a finished download; options and unfinished downloads are drawn
            // in the normal style.
            if (!item.isDownloadOption && item.completed) {
                holder.listTitle.setTextColor(Color.BLACK);
                holder.listTitle.setTypeface(null, Typeface.BOLD);
                cdm.addLocalized("Download Complete");
            } else {
                holder.listTitle.setTextColor(Color.BLACK);
                holder.listTitle.setTypeface(null, Typeface.NORMAL);
                cdm.addLocalized("Download in Progress");
            }

            cdm.complete();

            // Only completed downloads in the selection show a check mark; every other row shows
            // the arrow.
            if (isDeleteMode && !item.isDownloadOption && item.completed && deleteIds.contains(item.rowid)) {
                holder.arrow.setImageResource(R.drawable.checked);
            } else {
                holder.arrow.setImageResource(R.drawable.icon_arrow);
            }

            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

            return(view);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        final DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);

        // Downloads in an error state offer delete and re-download; otherwise the item is toggled for bulk delete.
        if (!item.isDownloadOption) {
            // A download in an error state, outside delete mode, opens a menu. Any other
            // downloaded row toggles its selection. Long presses on options do nothing but are
            // still consumed.
            if (!isDeleteMode && item.status != null && item.status > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(SyncEngine.localizeString(activity,
                                                           SyncEngine.localizeString(activity, "What would you like to do?")));
                builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadsManager.deleteDownloadedFile(Long.toString(item.rowid), activity);
                        refreshList();
                    }
                });
                if (item.status != null && item.status > 1) {
                    builder.setNeutralButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Restarts the download by its rowid; the rebuild then shows its new
                            // state.
                            DownloadsManager.restartDownload(activity, item.rowid);
                            refreshList();
                        }
                    });
                }
                builder.show();
            } else {
                // item.rowid is a Long, so deleteIds.remove calls List.remove(Object) and removes
                // that value rather than an index. Removing the last id leaves delete mode.
                if (deleteIds.contains(item.rowid)) {
                    deleteIds.remove(item.rowid);
                    if (deleteIds.size() < 1) {
                        isDeleteMode = false;
                    }
                } else {
                    deleteIds.add(item.rowid);
                    isDeleteMode = true;
                }
                // The menu and rows are redrawn so the buttons and check marks match the new
                // selection.
                updateActionBarMenu();
                ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.invalidateViews();
            }
        }
        // Returning true consumes the long press so that onItemClick does not also fire.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);
        // Downloads with status 0 or 1 are opened. Options and failed downloads go to the confirm
        // dialog, which restarts failed ones. The isDownloadOption test comes first, so an
        // option's null status is not unboxed.
        if (!item.isDownloadOption && item.status <= 1) {
            new HandleDownloadedItemTask(activity, item).execute();
        } else {
            handleDownloadOptionClick(item);
        }
    }

    protected void handleDownloadOptionClick(final DownloadItem item) {
        // The type key is worked out before the dialog so that logging and queuing both use the
        // same value.
        final String handoutType = getDownloadItemType(item);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Download"));
        builder.setMessage(item.name);
        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        // Logging is keyed on the internal type from getDownloadItemType, and each
                        // type has its own action name.
                        if ("sessionHandout".equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Session Handout", item.owningId, item.serverId);
                        } else if ("exhibitorHandout".equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Exhibitor Handout", item.owningId, item.serverId);
                        } else if ("productHandout".equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Product Handout", item.owningId, item.serverId);
                        } else if ("Video".equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Exhibitor Video", item.owningId, item.serverId);
                        } else if ("productVideo".equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Product Video", item.owningId, item.serverId);
                        } else if (SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts").equals(handoutType)) {
                            UserDatabase.logAction(activity, "Downloading Abstract", item.serverId);
                        }
                        // Abstracts are queued with the paper serverId as owner and the papers
                        // rowid as the item id. Failed downloads restart. All other options are
                        // queued with their owner and server id.
                        if (SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts").equals(handoutType)) {
                            DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity,
                                                                                             "Abstracts",
                                                                                             "Abstracts",
                                                                                             "Abstracts"), item.serverId, null, Long.toString(item.rowid), item.name, item.url);
                        } else if (item.status != null && item.status > 1) {
                            DownloadsManager.restartDownload(activity, item.rowid);
                        } else {
                            DownloadsManager.addDownload(activity, handoutType, item.owningId, item.owningName, item.serverId, item.name, item.url);
                        }
                        refreshList();
                    }
                });
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Maps the displayed, localized type to the key used when queuing and logging. For example, a
     * localized "Exhibitor" item with url "demo.mp4" gives "Video", and with "notes.pdf" gives
     * "exhibitorHandout". Unrecognized types are returned unchanged. url must be non-null because
     * it is split before the type check.
     */
    protected String getDownloadItemType(DownloadItem item) {
        String type = item.type;
        String[] parts = item.url.split("\\.");
        final boolean isVideo = "mp4".equals(parts[parts.length - 1].toLowerCase());
        if (item.type != null) {
            if (SyncEngine.localizeString(activity, "Exhibitor").equals(item.type)) {
                if (isVideo) {
                    type = "Video";
                } else {
                    type = "exhibitorHandout";
                }
            } else if (SyncEngine.localizeString(activity, "Event").equals(item.type)) {
                type = "sessionHandout";
            } else if (SyncEngine.localizeString(activity, "Product").equals(item.type)) {
                if (isVideo) {
                    type = "productVideo";
                } else {
                    type = "productHandout";
                }
            } else if (SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").equals(item.type)) {
                type = SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts");
            }
        }
        return type;
    }

    /**
     * Looks up the finished file for a clicked download off the UI thread, then chooses how to
     * open it from the stored type and local path.
     */
    class HandleDownloadedItemTask extends AsyncTask<Void, Void, DownloadItem> {
        DownloadItem item;
        Context ctx;

        public HandleDownloadedItemTask(Context ctx, DownloadItem item) {
            this.ctx = ctx;
            this.item = item;
        }

        @Override
        public DownloadItem doInBackground(Void... params) {
            Cursor c = null;
            try {
                // Re-reads the row because the list item lacks localPath and the record id. Column
                // indexes below must follow the SELECT.
                c = UserDatabase.getDatabase(ctx)
                        .rawQuery("SELECT completed, localPath, name, url, type, owningServerId, id FROM userDownloads WHERE rowid = ?",
                                  new String[]{Long.toString(item.rowid)});

                if (c.moveToNext()) {
                    if (c.isNull(0)) {
                        return null; // Not done downloading, don't allow access yet
                    }
                    // A fresh item carries only the fields the open actions use. rowid is copied
                    // from the clicked item because the query does not return it.
                    DownloadItem item = new DownloadItem();
                    item.name = c.getString(2);
                    item.url = c.getString(3);
                    item.rowid = this.item.rowid;
                    item.localPath = c.getString(1);
                    item.type = c.getString(4);
                    item.owningId = c.getString(5);
                    item.serverId = c.getString(6);

                    return item;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            } 
            return null;
        }

        @Override
        public void onPostExecute(final DownloadItem downloadItem) {
            if (downloadItem != null) {
                // Branch order matters: the abstracts type is tested first, then ".mp4" and ".mp3"
                // anywhere in the local path, and everything else is handled as a PDF.
                if (downloadItem.type.equals(SyncEngine.localizeString(ctx, "Abstracts"))) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    File file = new File(downloadItem.localPath);
                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                    startActivity(Intent.createChooser(i, "Open PDF:"));
                    UserDatabase.logAction(ctx, "Opening Abstract", downloadItem.serverId);
                } else if (downloadItem.localPath.contains(".mp4")) {
                    // Videos get a three-way choice: play in VideoPlayer, email the source URL, or
                    // delete the local file and redraw.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + downloadItem.name + "?");
                    builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(ctx, VideoPlayer.class);
                            i.setData(Uri.parse(downloadItem.localPath));
                            if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                                UserDatabase.logAction(ctx, "Opening Session Video", downloadItem.owningId, downloadItem.serverId);
                            } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                                UserDatabase.logAction(ctx, "Opening Exhibitor Video", downloadItem.owningId, downloadItem.serverId);
                            } else {
                                UserDatabase.logAction(ctx, "Opening Video", downloadItem.url);
                            }
                            startActivity(i);
                        }
                    });
                    builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Uri.encode escapes the name and URL so characters such as & or
                            // spaces do not break the mailto query. For example, the name "Q&A"
                            // becomes "Q%26A".
                            i.setData(Uri.parse("mailto:?subject=" + Uri.encode(downloadItem.name) + "&body=" + Uri.encode(downloadItem.url)));
                            if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                                UserDatabase.logAction(ctx, "Emailing Session Video", downloadItem.owningId, downloadItem.serverId);
                            } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                                UserDatabase.logAction(ctx, "Emailing Exhibitor Video", downloadItem.owningId, downloadItem.serverId);
                            } else {
                                UserDatabase.logAction(ctx, "Emailing Video", downloadItem.url);
                            }
                            ctx.startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DownloadsManager.deleteDownloadedFile(Long.toString(downloadItem.rowid), ctx);
                            updateList();
                        }
                    });
                    builder.show();
                } else if (downloadItem.localPath.contains(".mp3")) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    File file = new File(downloadItem.localPath);
                    i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                    if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                        UserDatabase.logAction(ctx, "Opening Session Handout", downloadItem.owningId, downloadItem.serverId);
                    } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
                    } else {
                        UserDatabase.logAction(ctx, "Opening Handout", downloadItem.url);
                    }
                    ctx.startActivity(i);
                } else {
                    // Starting a viewer can throw when no app handles the file type; the catch
                    // turns that into an alert instead of a crash.
                    try {
                        if (downloadItem.type.equalsIgnoreCase("sessionHandout") || downloadItem.type.equalsIgnoreCase("exhibitorHandout")
                                || downloadItem.type.equalsIgnoreCase("productHandout")) {
                            // The three handout types get the fuller menu built by HandlePdfTask;
                            // any other PDF opens directly in a chooser.
                            new HandlePdfTask(ctx, downloadItem).execute();
                        } else {
                            Intent i = new Intent("android.intent.action.VIEW");
                            File file = new File(downloadItem.localPath);
                            i.setDataAndType(Uri.fromFile(file), "application/pdf");
                            UserDatabase.logAction(ctx, "Opening Handout", downloadItem.url);
                            startActivity(Intent.createChooser(i, "Open PDF:"));
                        }
                    } catch (Exception e) {
                        new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
                                .create().show();
                    }
                }
            }
        }
    }

    /**
     * Builds the action menu for a downloaded handout PDF, after checking in the background
     * whether the handout has a removeAfter date.
     */
    class HandlePdfTask extends AsyncTask<Void, Void, Boolean> {
        Context ctx;
        DownloadItem downloadItem;

        public HandlePdfTask(Context ctx, DownloadItem downloadItem) {
            this.ctx = ctx;
            this.downloadItem = downloadItem;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Product handouts are not checked and keep false.
            boolean removeAfter = false;
            if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                removeAfter = FMDatabase.queryHasResults(activity,
                                                         "SELECT removeAfter FROM sessionHandouts WHERE serverId = ? AND removeAfter IS NOT NULL",
                                                         new String[]{downloadItem.serverId});
            } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                removeAfter = FMDatabase.queryHasResults(activity,
                                                         "SELECT removeAfter FROM exhibitorHandouts WHERE serverId = ? AND removeAfter IS NOT NULL",
                                                         new String[]{downloadItem.serverId});
            }
            return removeAfter;
        }

        @Override
        public void onPostExecute(Boolean removeAfter) {
            // Labels and listeners are kept as parallel lists, so each label is added together
            // with its listener and the same index pairs them.
            ArrayList<String> menuItems = new ArrayList<String>();
            ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

            menuItems.add(SyncEngine.localizeString(ctx, "Open"));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                        UserDatabase.logAction(ctx, "Opening Event Handout", downloadItem.owningId, downloadItem.serverId);
                    } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
                    } else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
                        UserDatabase.logAction(ctx, "Opening Product Handout", downloadItem.owningId, downloadItem.serverId);
                    }

                    Intent i = new Intent("android.intent.action.VIEW");
                    File file = new File(downloadItem.localPath);
                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                    startActivity(Intent.createChooser(i, "Open PDF:"));
                }
            });

            // Viewer type names passed to PDFViewer. The final copy lets the listener capture the
            // value.
            String pdfViewerType = null;
            if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                pdfViewerType = "session";
            } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                pdfViewerType = "exhibitor";
            } else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
                pdfViewerType = "product";
            }
            final String finalPdfViewerType = pdfViewerType;

            // The extra note-taking entry appears only when the feature is enabled, the item is
            // not a product handout, and no removeAfter is set.
            if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)
                    && !downloadItem.type.equalsIgnoreCase("productHandout")
                    && !removeAfter) {
                menuItems.add(PDFViewer.getHandoutButtonText(ctx, downloadItem.serverId, pdfViewerType));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disableSplashScreen();
                        PDFViewer.handlePDFAction(ctx, downloadItem.serverId, finalPdfViewerType);
                    }
                });
            }
            menuItems.add(SyncEngine.localizeString(ctx, "Email Handout"));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(downloadItem.name) + "&body=" + Uri.encode(downloadItem.url)));
                    if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
                        UserDatabase.logAction(ctx, "Emailing Event Handout", downloadItem.owningId, downloadItem.serverId);
                    } else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
                        UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
                    } else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
                        UserDatabase.logAction(ctx, "Emailing Product Handout", downloadItem.owningId, downloadItem.serverId);
                    }
                    ctx.startActivity(i);
                }
            });
            Utils.showHandoutMenu(ctx, menuItems, listeners);
        }
    }

    /**
     * Full rebuild. On a background thread it creates a new bookmark list and adapter. Then, on
     * the UI thread, it installs them, updates Download All, dismisses the loading dialog and
     * attaches the scroll listener that saves the position.
     */
    private class InitializeDownloadsTask extends AsyncTask<Void, Void, Void> {
        String nothingText;
        ListAdapter adapter;

        @Override
        protected Void doInBackground(Void... params) {
            nothingText = SyncEngine.localizeString(activity,
                                                    "downloadHelpText",
                                                    "Handouts and videos will appear here once you download them.");
            // A synchronized list is swapped in before getAdapter, because this background thread
            // appends to it while UI click handlers may read it.
            bookmarkDownloads = Collections.synchronizedList(new ArrayList<DownloadItem>());
            adapter = getAdapter();
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            // Skips all UI work if the fragment was detached while the queries ran.
            if (isAdded()) {
                setupDownloadsList();
                if (bookmarkDownloads != null && bookmarkDownloads.size() > 0) {
                    // The enabled state and grey tint follow whether any bookmark options were
                    // found. For example, none found gives a disabled icon tinted grey with
                    // SRC_IN.
                    downloadAll.setEnabled(true);
                    downloadAll.setColorFilter(null);
                } else {
                    downloadAll.setEnabled(false);
                    downloadAll.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }

                dismissProgressDialog();
                // A 3-second refresh is started only when no timer exists, so it does not stack on
                // top of the one-second timer from onStart.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateList();
                                }
                            });
                        }
                    }, 0, 3000);
                }
                final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Saved on every scroll so the next rebuild can restore the view. top is
                        // the first child's offset inside the padding; for example, a first row 30
                        // px above the padded top gives -30.
                        listPosn = lv.getFirstVisiblePosition();
                        View v = lv.getChildAt(0);
                        top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        listPosn = lv.getFirstVisiblePosition();
                        View v = lv.getChildAt(0);
                        top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
                    }
                });
            }
        }

        private void setupDownloadsList() {
            final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            // Restores the saved position only when listPosn or top is above zero.
            // setSelectionFromTop puts row listPosn at pixel offset top.
            if (listPosn > 0 || top > 0) {
                lv.setSelectionFromTop(listPosn, top);
            }
            // The empty-state text is set on each rebuild and shown only when the adapter has no
            // entries.
            TextView nothing = (TextView) findViewById(android.R.id.empty);
            nothing.setText(nothingText);
            updateNothingVisibility(nothing, adapter.getCount());
            lv.setOnItemClickListener(DownloadsFragment.this);
            lv.setLongClickable(true);
            lv.setOnItemLongClickListener(DownloadsFragment.this);
        }
    }

    /**
     * Light refresh: it reloads only the progress map off the UI thread, then redraws the existing
     * rows and the action bar without rebuilding any sections.
     */
    private class UpdateDownloadsTask extends AsyncTask<Void, Void, Void> {
        String nothingText;
        ListAdapter adapter;

        @Override
        protected Void doInBackground(Void... params) {
            nothingText = SyncEngine.localizeString(activity,
                                                    "downloadHelpText",
                                                    "Handouts and videos will appear here once you download them.");
            getDownloadProgress();
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            if (isAdded()) {
                updateDownloadsList();
                updateActionBarMenu();
            }
        }

        private void updateDownloadsList() {
            final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            // invalidateViews makes every visible row call getView again, and getView reads the
            // new downloadProgress.
            lv.invalidateViews();
        }
    }
}
