/*
 * Robolectric tests of the Audio458932 activity against a local ContentServer and a real
 * AudioCacheService that bindService hands back. AsyncTasks run inline, and the services started
 * by the activity or a menu pick are run by Host.runStartedServices, so results are in place
 * before the assertions. Answers from background threads are awaited with waitFor. The tests cover
 * the playlist list and its saved status across restarts, the track info dialog for plain,
 * downloaded and streamed items, deleting a download, and the toasts shown on failure.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class Audio458932Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private AudioCacheService cache;
    private ActivityController<Audio458932> controller;
    private Audio458932 activity;

    @Before
    public void setUp() throws Exception {
        // Runnable::run makes each AsyncTask execute on the calling thread, so its work finishes
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server listens where the app's content_server setting points
        server = new ContentServer(Uri.parse(app.getString(R.string.content_server)).getPort());
        // This clears the current playlist an earlier test left behind, so each test starts with
        // none.
        Audio458932_PlaylistManager.setCurrentPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The service's binder is registered so that the activity's bindService gets this same
        // cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The downloads this test made are deleted at the paths the cache gives for their
        // addresses, so the next test starts without them.
        for (final String file : new String[] { "/audio/morning.mp3", "/audio/evening.mp3" })
            new File(cache.getPath(app.getString(R.string.content_server) + file)).delete();
        cache.onDestroy();
        server.stop();
        // The cache map registered under the activity's cache filename is dropped, so the next
        // test's service does not share it.
        AudioCacheService.registerMap(Audio458932.AUDIO_CACHE_FILENAME, null);
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio458932.class).setup();
        activity = controller.get();
        // This runs the services the activity started while starting, so their results are in
        // before the test looks.
        Host.runStartedServices(cache);
    }

    private void select(final int menuId, final int position) {
        // The fake menu item reports an AdapterContextMenuInfo for the given list position, with
        // the id equal to it, as a long press on that row would.
        activity.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        // This runs any download or delete that the menu pick started, so its result is in place
        // for the assertions that follow.
        Host.runStartedServices(cache);
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // It makes up to 200 tries 25 ms apart, about 5 seconds. Each idle delivers what
        // background threads posted to the main looper, and the final assertTrue fails the test on
        // timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String trackInfo() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // It gives "button|title|message" of the showing dialog, e.g. "OK|Evening|An evening
        // tune", or an empty string when no dialog shows.
        return dialog != null && dialog.isShowing() ? dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "|" + shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() : "";
    }

    private List<String> shownTitles() {
        final ListAdapter adapter = activity.getListAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add((String) adapter.getItem(i));
        return titles;
    }

    @Test
    public void theScreenListsThePlaylistOnTheFirstStartAndTheNext() {
        assertEquals(List.of("Morning", "Evening", "Radio"), shownTitles());
        assertTrue(app.getFileStreamPath(Audio458932.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, Audio458932_PlaylistManager.getStatus(activity));

        // Destroying and starting again reads the saved playlist file back, so the status moves
        // from SAVED to FRESH with the same three titles.
        controller.destroy();
        start();
        assertEquals(PlaylistStatus.FRESH, Audio458932_PlaylistManager.getStatus(activity));
        System.out.println("Audio458932 shows: " + shownTitles());
        assertEquals(List.of("Morning", "Evening", "Radio"), shownTitles());
    }

    @Test
    public void trackInfoOfAFileNotDownloadedShowsTitleAndDescription() {
        select(Audio458932.MENU_TRACK_INFO, 1);
        // Item 1 is not downloaded, so the message has no tag lines, only the item's description.
        assertEquals("OK|Evening|An evening tune", trackInfo());
    }

    @Test
    public void trackInfoOfADownloadedFileShowsItsTagsAndTheMenuDeletesIt() throws Exception {
        select(Audio458932.MENU_DOWNLOAD, 0);
        final String path = cache.getPath(app.getString(R.string.content_server) + "/audio/morning.mp3");
        // More than 40000 bytes shows that the whole body was written to the cache path.
        assertTrue(new File(path).length() > 40000);

        // Robolectric's retriever gives the tags that the host registers for a file
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, ContentServer.ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, ContentServer.ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, ContentServer.YEAR);
        select(Audio458932.MENU_TRACK_INFO, 0);
        // The tags are read off the main thread, so the dialog is awaited. Its message lists
        // artist, album and year, then a blank line, then the description.
        waitFor(() -> trackInfo().contains("Artist"));
        assertEquals("OK|Morning|Artist: Content Server\nAlbum: Stubs\nYear: 2026\n\nA quiet morning tune", trackInfo());

        select(Audio458932.MENU_DELETE, 0);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aFailedReadShowsAToast() throws Exception {
        select(Audio458932.MENU_DOWNLOAD, 0);
        final String path = cache.getPath(app.getString(R.string.content_server) + "/audio/morning.mp3");
        // The retriever now throws for this file's data source, and the test expects the
        // unable_to_get_track_info toast in return.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        select(Audio458932.MENU_TRACK_INFO, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheRadioShowsItsStreamTitle() throws Exception {
        select(Audio458932.MENU_TRACK_INFO, 2);
        // Item 2 is the stream, whose title MetadataFetcher gets in the background. The message
        // shows that title, the station in parentheses, a blank line and the description.
        waitFor(() -> trackInfo().contains("Now playing"));
        assertEquals("OK|Radio|Now playing: Morning news (Stub Radio)\n\nThe station's live stream", trackInfo());
    }

    @Test
    public void aStreamAddressThatAnswersWithAPageKeepsIt() throws Exception {
        final AudioItem item = new AudioItem("/", "Page", "", AudioItem.TRACK_TYPE_STREAM);
        // The address "/" answers with an HTML page instead of a stream, so the fetch ends in the
        // listener's onError with that page, which the test expects to find in lastBadHtml.
        MetadataFetcher.fetch(app.getString(R.string.content_server) + item.file, new Audio458932.StreamMetadataListener(activity, item));
        waitFor(() -> activity.lastBadHtml != null);
        assertTrue(activity.lastBadHtml.startsWith("<html>"));
    }

    @Test
    public void aCacheErrorWithAMessageShowsAToast() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.player.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.example.player.extra.FILE", "Not an audio file"));
        // LocalBroadcastManager delivers on the main looper, so idling it lets the activity show
        // the toast with the FILE extra as its text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not an audio file", ShadowToast.getTextOfLatestToast());
    }
}
