/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local ContentServer. They
 * cover downloads with progress and a single save, cache hits with autoplay, refused HTML pages,
 * deletion, a missing network, a change made during a save, and a download recorded in a cache
 * file that is no longer current. They also cover merging a cache file in and merging two maps. A
 * receiver on LocalBroadcastManager collects the action names the service broadcasts, and each
 * test reads that list after running started services through Host.runStartedServices or an
 * onHandleIntent call. setUp and tearDown reset the server, receiver, files and registered maps
 * between tests.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.example.player.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    // LocalBroadcastManager outlives a test: each test takes its receivers off again
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the part after PREFIX is kept, so
            // "com.example.player.AudioCache.broadcast.SAVED" is recorded as "SAVED". ERROR
            // intents are also kept whole for their extras.
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
            if (intent.getAction().endsWith("ERROR"))
                errors.add(intent);
        }
    };
    private ContentServer server;
    private AudioCacheService service;
    private String a;
    private String b;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 is passed and the URLs are built from server.port(), so they point wherever this
        // server listens.
        server = new ContentServer(0);
        a = "http://localhost:" + server.port() + "/audio/a.mp3";
        b = "http://localhost:" + server.port() + "/audio/b.mp3";

        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] { "ERROR", "SAVED", "LOADED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE" })
            filter.addAction(PREFIX + action);
        // An intent's categories must all be in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT only match once it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("cache", false);
        // This runs the first load of "cache"; both lists are cleared after it, so each test sees
        // only its own broadcasts.
        Host.runStartedServices(service);
        broadcasts.clear();
        errors.clear();
    }

    @After
    public void tearDown() {
        // Any file left at either address's temp path is deleted.
        for (final String url : new String[] { a, b })
            new File(service.cacheMap.getTempPath(url)).delete();
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Every map name a test may register is dropped, so the next test's service loads afresh.
        for (final String name : new String[] { "cache", "other", "elsewhere" })
            AudioCacheService.registerMap(name, null);
    }

    @Test
    public void downloadsTwoItemsWithProgressThenSavesTheCacheOnce() {
        assertTrue(service.downloadAudio(a));
        assertTrue(service.downloadAudio(b));

        // One download done: still in the foreground, showing its progress, and nothing saved
        final Intent first = shadowOf(app).getNextStartedService();
        // Only the first FileDownloader is run, and directly; the second stays queued, which is
        // what keeps the service in the foreground.
        Robolectric.buildService(FileDownloader.class, first).create().get().onHandleIntent(first);
        shadowOf(Looper.getMainLooper()).idle();
        final Notification notification = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        final long size = new File(service.getPath(a)).length();
        assertTrue(size > 40000);
        // The progress value is the byte count of the finished file, so the notification counts
        // bytes, not a percentage.
        assertEquals(size, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(List.of("DOWNLOADED"), broadcasts);

        Host.runStartedServices(service);
        // Running the rest finishes the second download, and the cache is saved once after both,
        // not after each.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(service.isDownloaded(a) && service.isDownloaded(b));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(b).status);
        assertTrue(app.getFileStreamPath("cache").exists());

        // A new start loads the saved cache file back
        AudioCacheService.registerMap("cache", null);
        // With the map unregistered, this service reads the saved file instead of sharing the
        // first service's map. Until its load runs it has no entry for a.
        final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("cache", false);
        assertFalse(next.isDownloaded(a));
        Host.runStartedServices(next);
        assertTrue(next.isDownloaded(a) && next.getPath(b).equals(service.getPath(b)));
        next.onDestroy();
    }

    @Test
    public void aDownloadedItemIsAlreadyInCacheAndAutoplaysOnce() {
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent given here is sent once the download is done, as the first recorded
        // broadcast intent shows.
        assertTrue(service.download(a, false, true, play));
        Host.runStartedServices(service);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a downloaded address is accepted, but it starts no service and
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(service.downloadAudio(a));
        assertEquals(null, shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // Nothing is downloading, so nothing keeps the service in the foreground
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlPageIsRefusedWithAMessage() {
        final String page = "http://localhost:" + server.port() + "/";
        assertTrue(service.downloadAudio(page));
        Host.runStartedServices(service);

        // The message is FileDownloader's unacceptable_file_type filled with the lowercased type
        // before any ";". No file is left at the cache path, and the item's status is ERROR.
        assertEquals(app.getString(R.string.unacceptable_file_type, "text/html"),
                errors.get(0).getStringExtra("com.example.player.extra.FILE"));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getPath(page)).exists());
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
    }

    @Test
    public void deleteRemovesTheFile() {
        service.downloadAudio(a);
        Host.runStartedServices(service);
        final File file = new File(service.getPath(a));
        assertTrue(file.exists());

        // deleteCache returns true. Once the main looper runs, the file is gone, a is no longer
        // downloaded and DELETED has been broadcast.
        assertTrue(service.deleteCache(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(a));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void noNetworkNoDownload() {
        final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the download is refused at once: the call returns false, nothing
        // is started and no foreground notification is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadAudio(a));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(null, started);
        assertEquals(null, shadowOf(service).getLastForegroundNotification());

        // The refused download is not counted: the next one ends the foreground and saves
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(service.downloadAudio(a));
        Host.runStartedServices(service);
        assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedLater() throws Exception {
        // A first change is made, then the save is run directly through AudioCacheSaver.
        service.setStatus(a, CacheItem.CacheStatus.QUEUED);
        service.saveCache("cache");
        final Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The file is written; a change comes some milliseconds later, before the service hears SAVED
        Thread.sleep(5);
        // The change to b lands after the file was written; idling then delivers the first SAVED.
        service.setStatus(b, CacheItem.CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        // With ONLY_IF_CHANGED, this second save writes again only because b changed after the
        // first write; the reloaded file then holds b.
        service.onStartCommand(new Intent("com.example.player.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.player.extra.ONLY_IF_CHANGED", true), 0, 1);
        Host.runStartedServices(service);
        assertEquals(List.of("SAVED", "SAVED"), broadcasts);
        assertTrue(AudioCacheMap.load(app, "cache").contains(b));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts for "cache", which is no longer current when it is done
        assertTrue(service.downloadAudio(a));
        // The switch happens after a's download is queued but before it runs.
        service.setCurrentFile("elsewhere", false);
        Host.runStartedServices(service);

        // The finished download is written into the saved "cache" file, while the current map, now
        // for "elsewhere", has no entry for a.
        assertTrue(AudioCacheMap.load(app, "cache").isDownloaded(a));
        assertFalse(service.hasEntry(a));
        // "elsewhere" has no file yet (ERROR); with no download left the current file is saved
        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED"), broadcasts);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        // A map holding one downloaded key, k, is saved as "other" to be merged in.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("k", "/x/k.mp3");
        other.markCached("k", true);
        other.save(app, "other");

        // Both requests are merge-and-delete loads into the current cache; "gone" has no file at
        // all.
        for (final String name : new String[] { "other", "gone" })
            app.startService(new Intent(app, AudioCacheLoader.class)
                    .putExtra("com.example.player.extra.FILENAME", name)
                    .putExtra("com.example.player.extra.MERGE_AND_DELETE", true));
        Host.runStartedServices(service);

        assertTrue(service.isDownloaded("k"));
        // Merging keeps the service's map object, the one registered under "cache", rather than
        // replacing it.
        assertEquals(service.cacheMap, AudioCacheService.getMap("cache"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(app, "other") && AudioCacheService.isNotFound(app, "gone"));
        // Only the merge of "other" broadcasts LOADED; the missing "gone" is marked not found and
        // broadcasts no ERROR.
        assertEquals(List.of("LOADED"), broadcasts);
    }

    @Test
    public void mapMergeKeepsOneDownloadOfAKeyAndDeletesTheOther() throws Exception {
        final File mine = File.createTempFile("mine", ".mp3");
        final File theirs = File.createTempFile("theirs", ".mp3");
        final List<String> deleted = new ArrayList<>();
        // The callback records each deletion as "key path success".
        final AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        final AudioCacheMap other = new AudioCacheMap(null);
        for (final AudioCacheMap m : new AudioCacheMap[] { map, other })
            m.markCached("k", true);
        map.setPath("k", mine.getPath());
        other.setPath("k", theirs.getPath());
        other.setPath("new", "/n.mp3");
        other.setProgress("new", 40);
        map.setStatus("later", CacheItem.CacheStatus.QUEUED);
        other.markCached("later", true);

        // Both maps hold k as downloaded at different paths. "new" exists only in other, with
        // progress 40. "later" is only QUEUED here but downloaded in other.
        map.mergeFrom(other);
        shadowOf(Looper.getMainLooper()).idle();
        // The merge keeps this map's file for k and deletes the other map's, reporting success.
        // "later" takes other's downloaded state, and "new" comes over with its progress.
        assertEquals(List.of("k " + theirs.getPath() + " true"), deleted);
        assertTrue(mine.delete() && !theirs.exists());
        assertEquals(mine.getPath(), map.getPath("k"));
        assertTrue(map.isDownloaded("later"));
        assertEquals(40, map.getItem("new").progress);
    }
}
