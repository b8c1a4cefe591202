/*
 * Keeps the in-memory audio cache map for one current cache file, hands work to helper services
 * that load, save, update and download, and reacts to their local broadcasts. Requests come in as
 * onStartCommand actions or as direct calls through the binder, and each outcome goes back out to
 * the app as a local broadcast. Four receivers registered in onCreate match helper results to the
 * save and load in flight by file name, and count active downloads to hold and release the
 * foreground notification. When the last download ends, the map is saved. Maps are shared with
 * helpers through a static name-to-map registry, and lastChangeTime compared with lastSaveTime
 * decides whether a save is needed.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for managing the audio cache file
 *
 * Actions:
 *     START			Entry point to start the service (no data)
 *     SAVE_CACHE		Save the cache file
 *     LOAD_CACHE		Load the cache file
 *     DOWNLOAD			Download a file and add it to the cache
 *     DELETE			Delete a downloaded file and mark it as no longer cached
 *
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so it outlives one service instance. It is created lazily by registerMap and read by
     * getMap under a cache file name. It is a ConcurrentHashMap, so helper threads and the main
     * thread can use it at once.
     */
    private static Map<String, AudioCacheMap> cacheMaps;		// Each mapped to a different file (Thread-safe)

    /**
     * Set in onCreate. Every send method and receiver registration uses it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Created once by getNotificationBuilder and reused. Download starts and progress updates
     * rebuild the same notification instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Source URIs of downloads this service still expects a result for. It is null rather than
     * empty when nothing is pending: trackPending creates it, and each receiver sets it back to
     * null after removing the last key.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. Each receiver clamps it at zero
     * when counting down.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set only from saveStartTime when a save succeeds. It stays 0 until then, so with
     * lastChangeTime also 0 nothing counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by statusListener and by loads and merges. The later it is, the more likely
     * saveIfChanged writes.
     */
    private long lastChangeTime;
    /**
     * File name of the save in flight, or "" when none is running. startSave skips a second save
     * of the same name, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or "" when none is running. loadCache skips a repeat of
     * this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are only acted on for this
     * name.
     */
    private String loadingFileName;
    /**
     * A load queued behind a save. Each save outcome starts it and clears it; loadCache and a
     * matching LOADED also clear it.
     */
    private String pendingLoadFileName = "";
    /**
     * When non-null, statusListener forwards each status change here after broadcasting it.
     */
    private AudioCacheListener.StatusListener externalStatusListener;
    /**
     * Name of the file whose map is cacheMap. It is "" until setCurrentFile runs. download stamps
     * it on each download, so downloader broadcasts can be matched back to it.
     */
    String currentFileName = "";

    // Reports the result of deleting a downloaded file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDeleted(final String key, final String path, boolean success) {
            if (success) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The status listener is not attached in this initializer but in onCreate. Field initializers
     * run top to bottom, and statusListener, declared further down, is still null when this one
     * runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);					// All the shared data

    /**
     * Handles results of saves started by startSave. Each outcome applies only when its FILENAME
     * equals savingFileName, so a late result from an earlier save changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time the save began, so a
                    // change made while it ran is saved later. After a cancel or an error,
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    sendSavedBroadcast(filename);

                    // Clearing the name lets a later startSave for this same file go ahead.
                    savingFileName = "";

                    // A load that was waiting for the save starts now. loadCache also clears
                    // pendingLoadFileName when the names match, so the clear below is a second
                    // reset.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFileName)) {
                    // After a cancel, lastSaveTime is left as it was, so the unsaved change is
                    // still seen by the next saveIfChanged.
                    sendCancelledBroadcast(filename);

                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFileName)) {
                    // The error goes out with an empty FILE extra and no message. Listeners cannot
                    // tell from it which file failed.
                    sendEmptyErrorBroadcast();

                    savingFileName = "";

                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds. A plain load makes the named file current. A
     * MERGE_AND_DELETE load folds another file's map into the current map and then retires that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // The merge path neither checks nor clears loadingFileName, so a normal load
                    // in flight is unaffected by it.
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDeleteCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            sendLoadedBroadcast(filename);
                        }
                    } else {
                        // Is this the cache that we wanted?
                        if (filename.equals(currentFileName)) {
                            // setCurrentFile with merge true takes the registry map for this name,
                            // copies the previous in-memory entries into it, and makes it current.
                            // If the registry has no map under the name, setCurrentFile makes an
                            // empty one and calls loadCache, which does nothing while
                            // loadingFileName still holds this name.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoadFileName))
                                pendingLoadFileName = "";

                            // Marks the freshly merged map as changed, so the next saveIfChanged
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoadedBroadcast(filename);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // A cancel for a name other than the load in flight is ignored, and
                // loadingFileName stays set.
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        sendCancelledBroadcast(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // For a merge, a missing file is recorded in preferences, so isNotFound reports it
                // from now on. Nothing is broadcast in this case.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            sendEmptyErrorBroadcast();

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // Errors from merge loads are dropped. Only a failing plain load for the name in
                // flight is reported.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            sendEmptyErrorBroadcast();

                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a finished download into a cache file
     * that is not the current one. It also replays autoplay and counts down pending downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.example.player.extra.PATH");

                    // After the Updater is done is when we actually send the autoplay to start the player!
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        // The downloader's extras were copied onto the updater intent, so the same
                        // AUTOPLAY flag and PendingIntent come back here.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignored
                            }
                        }
                    }

                    // Only keys this service is tracking count toward activeDownloads. Any other
                    // key just gets the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(key, path);

                        // Example: with two downloads running, activeDownloads goes from 2 to 1
                        // here and the service stays in the foreground. The next result takes it
                        // to 0, which runs the save and stopForeground.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // The true argument also removes the progress notification.
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Are we even expecting this .cancelled? If so then do our cleanup
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Are we even expecting this .error? If so then do our cleanup
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event carries the cache file name the download was
     * started under, read from AUDIO_CACHE_FILENAME.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current, and then "b" becomes current. Its
            // events arrive with currentFile false. They are handled here only if b's map also
            // holds the key, and DOWNLOADED is passed to the updater so it is recorded into "a".
            boolean currentFile = (filename != null) && filename.equals(currentFileName);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // This might be for a different file
                    if (currentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // The status change goes through the map, so statusListener stamps
                        // lastChangeTime and broadcasts it.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                        // This also tracks downloads that were not started through download(). The
                        // ArraySet ignores a key that is already tracked. activeDownloads is not
                        // raised here; only download() raises it.
                        trackPending(key);

                        sendDownloadingBroadcast(key, path);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // This might be for a different file
                    if (currentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        boolean finished = false;

                        // The item is flagged cached before its status moves to DOWNLOADED.
                        cacheMap.markCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignored
                                }
                            }
                        }

                        // A download for the current file counts down even if its key is no longer
                        // tracked. A download for another file counts down only if this service is
                        // tracking it.
                        if (currentFile || isPending(key)) {
                            finished = true;
                        }

                        // The key is dropped from tracking whether or not it is counted down, so a
                        // later updater result for it will not count down a second time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(key, path);

                        if (finished) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Not the current cache file, so let the updater record the download in its own cache file
                    if (!currentFile) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // All of filename, key and path must be non-empty. Without them the
                        // updater would not know which file and entry to record.
                        if (((filename != null) && filename.length() > 0) && (key != null) && (key.length() > 0)
                                && (path != null) && (path.length() > 0)) {
                            Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying every downloader extra keeps AUTOPLAY and
                                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver replays on
                                // SAVED.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.player.extra.KEY", key);
                            updateIntent.putExtra("com.example.player.extra.PATH", path);

                            // ContextCompat uses startForegroundService on API 26 and later, where
                            // the started service must call startForeground soon after.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the shared download notification with the file name and a progress bar.
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)
                        && (currentFile || cacheMap.contains(key))) {
                    final long bytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    String description = "";

                    // Show only the file name part of the path
                    if (path != null) {
                        description = path;

                        // Example: "/files/audio/song.mp3" gives index 11 and description
                        // "song.mp3". The backslash is only searched when no '/' is found, and a
                        // path with neither separator is shown whole.
                        int index = description.lastIndexOf('/');

                        if (index < 0) {
                            index = description.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            description = description.substring(index + 1);
                        }
                    }

                    // setProgress takes max, then current, then an indeterminate flag. For
                    // example, 512000 of 1024000 bytes shows a half-full bar. Both longs are cast
                    // to int.
                    Notification notification = getNotificationBuilder()
                            .setContentText(description)
                            .setProgress(((int) total), (int) bytes, false)
                            .build();

                    // This uses the same id as startForeground in download, so it replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)
                        && (currentFile || cacheMap.contains(key))) {
                    // Unlike DOWNLOADED, a cancel gets no broadcast from this receiver. Listeners
                    // learn of it through the STATUS_CHANGE sent for the new status.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    if (currentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)
                        && (currentFile || cacheMap.contains(key))) {
                    // ERROR is counted down under the same rule as CANCELLED, after reporting the
                    // error.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                    final String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");

                    if ((message != null) && (message.length() > 0)) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes in the FILE extra, not ERROR_MESSAGE as in
                        // sendErrorBroadcast. An empty or missing message sends an ERROR with an
                        // empty FILE.
                        broadcastIntent.putExtra("com.example.player.extra.FILE", message);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        sendEmptyErrorBroadcast();
                    }

                    if (currentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Keeps the map of a cache file, or drops it when no map is given
    public static void registerMap(final String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry for the name, and a
        // non-null map replaces any map already stored under it.
        if ((filename != null) && (filename.length() > 0)) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();      // Thread-safe
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else if (cacheMaps.containsKey(filename)) {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Persistent info about files that are known to not have a cache file to use
    private static void markNotFound(Context context, final String filename) {
        // Null or empty names write nothing.
        if ((filename != null) && (filename.length() > 0)) {
            // Entries are named "notfound_" plus the cache file name, and apply() writes them in
            // the background.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, and returns false for a name never flagged.
     * filename must not be null, since its length is read without a check.
     */
    static boolean isNotFound(Context context, final String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Adopts the registry map of another file as the current map, after copying the current
     * entries into it. It then re-registers that map under currentFileName and retires the other
     * file. Example: current "b", merging "a": a's map gets b's entries, becomes cacheMap, is
     * stored under "b"; a's file is deleted in the background, flagged not found, and dropped from
     * the registry. It returns false and changes nothing when filename is empty, is the current
     * file, or has no registered map.
     */
    private boolean mergeAndDeleteCache(final String filename) {
        boolean merged = false;

        if ((filename != null) && (filename.length() > 0)
                && !filename.equals(currentFileName)) {
            AudioCacheMap map = getMap(filename);

            if (map != null) {
                map.deleteListener = deleteListener;             // Hook for deleting the actual downloaded file to re-attach
                map.statusListener = statusListener;

                // Skips merging a map into itself.
                if ((map != cacheMap) && (cacheMap != null)) {
                    map.mergeFrom(cacheMap);
                }

                cacheMap = map;

                registerMap(currentFileName, cacheMap);          // Doesn't delete the cache file

                // Clean up
                File file = getFileStreamPath(filename);
                String cacheFilePath = file.getAbsolutePath();

                // The delete runs only when the file exists, and as a FileDeleteTask, off this
                // method. Its result is not waited for.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Whether it deleted or not doesn't matter
                        }
                    });

                    task.execute(cacheFilePath);
                }

                // Remember that this cache file is gone
                markNotFound(this, filename);

                // With the entry removed, getMap for the merged name returns null from now on.
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove(filename);
                }

                merged = true;
            }
        }

        return merged;
    }

    /**
     * Every status change in the current map stamps lastChangeTime, so the next saveIfChanged
     * writes the map. It broadcasts STATUS_CHANGE and then informs externalStatusListener, if one
     * is set.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        public void onStatusChanged(final String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            sendStatusChangedBroadcast(key, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getMap(final String filename) {
        AudioCacheMap map = null;

        if ((filename != null) && (filename.length() > 0)
                && (cacheMaps != null)) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so equal times count as unchanged. For example, a change at
        // 1000 against a save begun at 1000 gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFileName. startSave ignores an empty name, so nothing is saved before
        // setCurrentFile.
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The "audio_cache" channel id must match the channel created in onCreate on API 26 and
        // later. On older APIs the id is not used.
        if (notificationBuilder == null) {
            // Notification Channels for API 26+
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The first argument is an item key, sent under FILE. STATUS carries the enum constant's name,
     * for example "DOWNLOADING".
     */
    void sendStatusChangedBroadcast(final String filename, final CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.player.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used where no file name or message is available. Receivers get FILE as "" and no
     * ERROR_MESSAGE.
     */
    void sendEmptyErrorBroadcast() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the text under ERROR_MESSAGE and the key under FILE, while the downloader error path
     * puts its message under FILE.
     */
    void sendErrorBroadcast(final String filename, final String errorMessage) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.player.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only for a successful save whose name matched savingFileName.
     */
    void sendSavedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendLoadedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both save and load cancels, with the same action, so listeners cannot tell which
     * one was cancelled.
     */
    void sendCancelledBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED use the same FROM_URI and TO_PATH extra names the
     * downloader sends, so listeners read the key and path the same way.
     */
    void sendDownloadingBroadcast(final String key, final String path) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendDownloadedBroadcast(final String key, final String path) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void sendDeletedBroadcast(final String key, final String path) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void trackPending(final String filename) {
        // Created on first use. The receivers set the field back to null once the set is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(filename);
    }

    boolean isPending(final String filename) {
        // False for a null key or when nothing is tracked.
        return (pendingDownloads != null) && (filename != null) && pendingDownloads.contains(filename);
    }

    /**
     * Starts AudioCacheLoader for a file, and at most one load per name at a time. Example: a
     * second loadCache("a") before a result arrives is skipped. Only LOADED for the current file,
     * or a CANCELLED, FILE_NOT_FOUND or ERROR for "a", clears the name again.
     */
    void loadCache(final String filename) {

        if ((filename != null) && (filename.length() > 0)) {

            // Skip if this file is already being loaded
            if (!filename.equals(loadingFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.player.extra.FILENAME", filename);

                // Set before the loader starts, so any result that arrives is matched against this
                // name.
                loadingFileName = filename;

                // Started as a normal service, not a foreground one.
                startService(intent);

                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Switches the current file. A map already in the registry is reused, and with merge true it
     * also gets the previous map's entries. Otherwise a new empty map is created and a background
     * load is started. Example: setCurrentFile("b", false) when b is registered makes b's map
     * current and leaves the old entries out.
     */
    void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);             // Hook for deleting the actual downloaded file
            cacheMap.statusListener = statusListener;

            // Registering first means getMap returns this map for the name while the load runs.
            registerMap(filename, cacheMap);

            // Kick off the load in the background
            loadCache(filename);
        } else {
            // Listeners are attached on every switch, so a map that was registered by another path
            // still reports deletes and status changes to this service.
            map.deleteListener = deleteListener;             // Hook for deleting the actual downloaded file to re-attach
            map.statusListener = statusListener;

            // Only if actually requested to do so
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        // This is set last, so loadCache above runs while currentFileName still names the previous
        // file.
        currentFileName = filename;
    }

    // Override methods

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is created for each bind, given this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before download and deleteCache, which check ConnectivityChecker.isAvailable.
        ConnectivityChecker.init(this);

        // Used for progress notifications and, on API 26 and later, for creating the channel
        // below.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Publishes a NotificationChannel which is required for API level 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the download notification silent. The id "audio_cache" is the
            // one getNotificationBuilder uses.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the Notification Channel
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is never used as the working map; a map of this service's own
        // replaces it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);             // Hook for deleting the actual downloaded file
        }

        // The listener is attached here because statusListener did not exist yet when the field
        // initializer built cacheMap.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance will not register it twice.
        if (downloaderReceiver == null) {
            // Setup our broadcast receiver for FileDownloader
            IntentFilter downloaderFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Starting with no save in flight means the first startSave for any name goes
                // ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are read without a null check, so every start must carry an
        // action.
        String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do, the service is running
        } else {
            if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // An empty FILENAME falls back to the current file. If there is no current file
                // either, saveCache gets null or "" and startSave does nothing.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        filename = currentFileName;
                    }
                }

                // Example: with ONLY_IF_CHANGED true and no change since the last successful save,
                // nothing is saved. Without the extra, the save always runs unless the same name
                // is already being saved.
                if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)
                        || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // Same fallback as SAVE_CACHE: an empty name loads the current file again, subject
                // to loadCache's in-flight check.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        filename = currentFileName;
                    }
                }

                loadCache(filename);
            } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.example.player.extra.FROM_URI"),
                        intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.example.player.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    public boolean downloadAudio(final String url) {
        // Plain download with no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    /**
     * Returns true when the download was started, when it was already pending, or when the file is
     * already cached. It returns false when there is no connection, for a null or empty URL, or
     * when there is no map.
     */
    public boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        // Always skip if the item has already been queued, to avoid duplication
        if (!isPending(url)) {
            // Maybe we already have the file cached? The overwrite flag forces a new copy
            if ((cacheMap != null) && (url != null) && (url.length() > 0)) {

                // A new download runs when overwrite is asked, when the entry is not marked
                // downloaded, or when the recorded file is missing from disk.
                if (overwrite || !cacheMap.isDownloaded(url)
                        || !new File(cacheMap.getPath(url)).exists()) {
                    if (ConnectivityChecker.isAvailable()) {
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // Each download that a downloader is started for counts one active
                        // download and puts the service in the foreground. The receivers count
                        // down on DOWNLOADED, CANCELLED or ERROR, and at zero they save and leave
                        // the foreground. With two downloads the count goes 0 -> 2; the first
                        // completion leaves 1 and stays in the foreground; the second reaches 0,
                        // saves and calls stopForeground.
                        activeDownloads++;

                        // Every started download calls startForeground, using the same id as the
                        // progress notification.
                        startForeground(R.id.audio_download_notification, notification);

                        cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

                        // The mkdirs result is not checked. The directory either exists already or
                        // has just been made.
                        File directory = new File(cacheMap.getDirectory());

                        // Try to make the directory if it doesn't already exist
                        directory.mkdirs();

                        // The temporary path is stored on the item before the downloader starts,
                        // and TO_PATH reads it back from the map.
                        final String filename = cacheMap.getTempPath(url);

                        // Update the items with the new information before kicking off the .downloader
                        cacheMap.setPath(url, filename);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.example.player.extra.FROM_URI", url);
                        intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(url));
                        intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current file name, so FileDownloaderReceiver
                        // can tell whether its events belong to the current map.
                        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        intent.putExtra("com.example.player.extra.OVERWRITE", false);

                        // Sent to the downloader as the list of MIME types it should not accept;
                        // only "text/html" is listed.
                        ArrayList<String> unacceptable = new ArrayList<>();

                        unacceptable.add("text/html");

                        intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(intent);

                        // Tracking makes the receivers count this download down once it ends, and
                        // makes a repeat call for the same URL return early.
                        trackPending(url);

                        success = true;
                    } else {
                        // No connection
                        success = false;
                    }
                } else {
                    // Already cached: no download starts and activeDownloads is unchanged. The
                    // item is set READY and ALREADY_IN_CACHE is broadcast with its path.
                    String path = cacheMap.getPath(url);

                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.player.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    success = true;
                }
            }
        } else {
            success = true;     // Because this file has already been queued!
        }

        return success;
    }

    /**
     * Removes the downloaded file for a key and marks the entry as not cached. It returns true
     * when a downloaded entry was found. It returns false when there is no map, the key is empty,
     * there is no connection, or the entry is not downloaded. An empty recorded path still returns
     * true and changes nothing.
     */
    public boolean deleteCache(final String filename) {

        if ((cacheMap != null) && (filename != null) && (filename.length() > 0)) {

            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isDownloaded(filename)) {
                    final String path = cacheMap.getPath(filename);

                    if ((path != null) && (path.length() > 0)) {

                        // An existing file is deleted in the background, and the entry is updated
                        // and DELETED broadcast only once the delete succeeds. A file already
                        // missing just resets the entry at once, with no broadcast.
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // The callback reads cacheMap when it runs, so it updates
                                        // whichever map is current at that time.
                                        cacheMap.markCached(filename, false);
                                        cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);

                                        sendDeletedBroadcast(filename, path);
                                    } else {
                                        sendErrorBroadcast(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);

                            return true;
                        } else {
                            cacheMap.markCached(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
     */
    public CacheItem getCacheItem(final String filename) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(filename);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * The getters below return false or "" when there is no map, and the setters do nothing.
     */
    public boolean hasEntry(final String filename) {
        boolean exists = false;

        if (cacheMap != null) {
            exists = cacheMap.contains(filename);
        }

        return exists;
    }

    public boolean isDownloaded(final String filename) {
        boolean cached = false;

        if (cacheMap != null) {
            cached = cacheMap.isDownloaded(filename);
        }

        return cached;
    }

    public String getPath(final String filename) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(filename);
        }

        return path;
    }

    public void setProgress(final String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public void setStatus(final String filename, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public void markCached(final String filename, boolean cached) {
        if (cacheMap != null) {
            cacheMap.markCached(filename, cached);
        }
    }

    /**
     * Saves the current map under the given name. startSave applies the empty-name and in-flight
     * checks.
     */
    void saveCache(final String filename) {

        startSave(filename, cacheMap);
    }

    /**
     * Ignores null or empty names and null maps, and skips a name whose save is already in flight.
     * Example: a change made during a save of "a" is later than saveStartTime, so after SAVED the
     * map still counts as changed and the next saveIfChanged saves again.
     */
    private void startSave(final String filename, AudioCacheMap map) {

        if ((filename != null) && (filename.length() > 0)
                && (map != null)) {

            if (!filename.equals(savingFileName)) {

                // Create the intent to save the cache in the background
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Keep an instance of this for the saver to pick up
                registerMap(filename, map);

                intent.putExtra("com.example.player.extra.FILENAME", filename);

                savingFileName = filename;
                // Recorded here so a successful save sets lastSaveTime to when the save began, not
                // to when it ended.
                saveStartTime = System.currentTimeMillis();

                // Started as a foreground service, since startSave can run while the app is in the
                // background.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true so that onRebind() is called when clients bind again

        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result reaches this instance while it is
        // shutting down.
        if (downloaderReceiver != null) {
            // We have to unregister or we don't get garbage collected and we introduce a memory leak
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            // With savingFileName cleared, the saveIfChanged below is not skipped as a repeat of a
            // save already in flight. Its result reaches no receiver of this instance.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // startSave registers the map before the field is cleared, so the saver can still find it
        // through the registry.
        saveIfChanged();

        // Detach our listeners from the map
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // After this, the bound getters return defaults and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }
}
