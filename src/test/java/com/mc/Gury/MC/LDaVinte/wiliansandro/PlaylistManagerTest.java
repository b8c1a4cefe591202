/*
 * Tests the playlist manager service under Robolectric by calling onHandleIntent directly and
 * recording the local broadcasts it sends. Each test drives one path: expand then save then
 * reload, a field-by-field store round trip, staleness of an old saved file, load failures and
 * cancellation, and a cancelled expansion. The static current playlist is reset before each test
 * so no test sees another's playlist, and each handle call clears the recorded broadcasts first.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names; handle strips it plus "broadcast." to
     * get short names.
     */
    private static final String PREFIX = "com.example.player.Audio458932.PlaylistManager.";
    /**
     * Key of the status extra, which does not share PREFIX.
     */
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio458932_PlaylistManager manager;
    /**
     * Collects every broadcast matching the filter registered in setUp.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + action);
        // A filter must list every category an intent carries, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static, so it is cleared before building a new manager.
        Audio458932_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio458932_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Runs one intent synchronously and returns the short names of the broadcasts it caused, for
     * example PREFIX + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
     */
    private List<String> handle(final Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so idling is needed before reading
        // the recorded list.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<>();
        for (final Intent broadcast : broadcasts)
            actions.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
        return actions;
    }

    private static String[] titles(final Playlist playlist) {
        final String[] titles = new String[playlist.items.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = playlist.items.get(i).title;
        return titles;
    }

    /**
     * Expanding the resource arrays with the final flag true expands then saves to file "p";
     * reloading yields the same titles and the stream item at index 2.
     */
    @Test
    public void expandSavesAndTheNextLoadGivesTheSameItems() {
        Audio458932_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), context));
        final List<String> expanded = handle(Audio458932_PlaylistManager.createExpandIntent(context, "p",
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expanded);
        assertEquals(Audio458932_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertTrue(context.getFileStreamPath("p").exists());
        assertEquals(PlaylistStatus.SAVED, Audio458932_PlaylistManager.getStatus(manager));

        // Clearing the current playlist forces the load to read file "p".
        Audio458932_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio458932_PlaylistManager.createLoadIntent(context, "p")));
        assertEquals(PlaylistStatus.FRESH, Audio458932_PlaylistManager.getStatus(manager));
        final Playlist loaded = Audio458932_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_titles), titles(loaded));
        assertEquals("stream", loaded.items.get(2).trackType);
        assertEquals("/radio", loaded.items.get(2).file);
        assertEquals(loaded, AudioService.playlist);
    }

    /**
     * Writes a store by hand and checks that loading it restores each playlist and item field.
     */
    @Test
    public void storeRoundTripsEveryField() throws Exception {
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.id = "id";
        store.kind = "kind";
        store.title = "title";
        store.author = "author";
        store.description = "description";
        store.version = 7;
        store.timestamp = 1234L;
        store.items.add(new AudioItem("/a.mp3", "A", "first", "file"));
        // Mode 0 is private; closing the stream before load makes all written bytes readable.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("s", 0))) {
            store.write(out);
        }

        final Playlist.PlaylistStore loaded = new Playlist.PlaylistStore();
        loaded.load(context, "s");
        final Playlist playlist = loaded.toPlaylist();
        assertEquals(Playlist.PlaylistStore.State.DONE, loaded.state);
        assertEquals(List.of("id", "kind", "title", "author", "description", 7, 1234L),
                List.of(playlist.id, playlist.kind, playlist.title, playlist.author, playlist.description, playlist.version, playlist.timestamp));
        final AudioItem item = playlist.items.get(0);
        assertEquals(List.of("/a.mp3", "A", "first", "file"), List.of(item.file, item.title, item.description, item.trackType));
    }

    /**
     * A playlist timestamped two days back (2 × 86400000 ms) is saved, then reloaded with and
     * without an age limit.
     */
    @Test
    public void saveWritesTheCurrentPlaylistAndAnOldOneLoadsAsStale() throws Exception {
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.id = "old";
        store.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Audio458932_PlaylistManager.setCurrentPlaylist(new Playlist(store, context));

        // A raw intent with only the file name extra, unlike createLoadIntent.
        final Intent save = new Intent(PREFIX + "action.SAVE").putExtra("com.example.player.PlaylistManager.extra.FILENAME", "old");
        assertEquals(List.of("PLAYLIST_SAVED"), handle(save));

        // Without an age limit the default is one day
        final Intent load = new Intent(PREFIX + "action.LOAD").putExtra("com.example.player.PlaylistManager.extra.FILENAME", "old");
        // Two days exceeds the one-day default, so the load is refused with status STALE.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        // The same file loads when requested through createLoadIntent.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio458932_PlaylistManager.createLoadIntent(context, "old")));
    }

    /**
     * A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, an empty name gives ERROR_LOADING,
     * and after a cancel a load gives CANCELLED_LOADING.
     */
    @Test
    public void loadReportsMissingFileEmptyNameAndCancel() {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(Audio458932_PlaylistManager.createLoadIntent(context, "none")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio458932_PlaylistManager.getStatus(manager));

        assertEquals(List.of("ERROR"), handle(Audio458932_PlaylistManager.createLoadIntent(context, "")));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));

        // The cancel is passed through onStartCommand, not handle; the next load then reports
        // cancellation.
        manager.onStartCommand(Audio458932_PlaylistManager.createCancelIntent(context), 0, 1);
        assertEquals(List.of("ERROR"), handle(Audio458932_PlaylistManager.createLoadIntent(context, "none")));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
    }

    /**
     * An expander cancelled before expanding yields null from toPlaylist, even with one valid
     * item.
     */
    @Test
    public void cancelledExpansionGivesNoPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "audio");
        expander.cancel();
        final String[] one = { "x" };
        assertEquals(null, expander.expand(one, one, one, one).toPlaylist());
    }
}
