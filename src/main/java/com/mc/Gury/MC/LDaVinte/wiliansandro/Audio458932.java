/*
 * Shows the current playlist's titles in a list, and each row's context menu either sends download
 * or delete requests to AudioCacheService or gathers track info for a dialog. On creation it
 * registers a local broadcast receiver, starts and binds the cache service, and starts a playlist
 * load. The receiver then either starts an expansion when no playlist was saved, shows a cache
 * error, or redraws the list from Audio458932_PlaylistManager's current playlist. Track info takes
 * one of three paths: stream metadata, tags of a downloaded file read on a worker thread, or the
 * item's own title and description. Each path fills the shared trackInfo fields, composes the text
 * and rebuilds dialog 2, while requestingTrackInfo lets only one request run at a time.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.IOException;

/** The audio screen: lists the playlist's items and, from each item's menu, downloads it to the
 * audio cache, deletes the download, or shows its track info (dialog 2, with dialog 3 while the
 * info is fetched).
 */
public class Audio458932 extends ListActivity {
    /**
     * Passed to both the load and the expand requests, so both work on the same playlist file.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Made the service's current file again on every connection, in onServiceConnected.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache";

    /**
     * Menu ids that onContextItemSelected switches on; any other id goes to the superclass.
     */
    static final int MENU_DOWNLOAD = 1;
    static final int MENU_DELETE = 2;
    static final int MENU_TRACK_INFO = 3;

    /**
     * One of the four actions the receiver's filter takes in onCreate.
     */
    private static final String ACTION_AUDIO_CACHE_ERROR = "com.example.player.AudioCache.broadcast.ERROR";

    // Track info that dialog 2 shows
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    private String trackInfoText = "";
    boolean showingTrackInfo;
    /**
     * Makes requestTrackInfo ignore new requests until onTrackInfoRequestFinished clears it, which
     * a shown result, a tag-read failure or cancelling dialog 3 does.
     */
    private boolean requestingTrackInfo;

    // The page that a stream address last answered with instead of a stream
    String lastBadHtml;

    private Playlist playlist;
    private ArrayAdapter<String> adapter;
    AudioCacheService audioCacheService;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (Audio458932_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist: a new one is expanded from the app's arrays and saved for the next start
                Audio458932_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), Audio458932.this));
                startService(Audio458932_PlaylistManager.createExpandIntent(Audio458932.this, PLAYLIST_FILENAME,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, true));
            } else if (ACTION_AUDIO_CACHE_ERROR.equals(action)) {
                // A downloader's message comes in the FILE extra
                String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (message == null)
                    message = intent.getStringExtra("com.example.player.extra.FILE");
                if (!TextUtils.isEmpty(message))
                    Toast.makeText(Audio458932.this, message, Toast.LENGTH_LONG).show();
            } else {
                // LOADED and EXPANDED both end here; a null current playlist becomes an empty list
                // in showPlaylist.
                showPlaylist(Audio458932_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to a ServiceBinder wrapping the service; any other binder type
            // throws ClassCastException here.
            audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // While this is null, requestTrackInfo treats every file as not downloaded.
            audioCacheService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        // Lets a long-pressed row open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        final IntentFilter filter = new IntentFilter(Audio458932_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio458932_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio458932_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(ACTION_AUDIO_CACHE_ERROR);
        // An intent matches only a filter that lists each of its categories, so senders that add
        // CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        final Intent audioCacheIntent = audioCacheIntent("START");
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(audioCacheIntent);
        bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE);

        // Sent after the receiver is registered, so the load's result broadcast has somewhere to
        // go.
        startService(Audio458932_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // A load or expansion still in progress is cancelled before the receiver is unregistered.
        if (Audio458932_PlaylistManager.isLoadingOrExpanding(this))
            startService(Audio458932_PlaylistManager.createCancelIntent(this));

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(final Playlist shown) {
        // Kept so the context menu can map a row position back to its AudioItem; adapter rows
        // follow the order of shown.items.
        playlist = shown;
        adapter.clear();
        if (shown != null)
            for (final AudioItem item : shown.items)
                adapter.add(item.title);
    }

    private Intent audioCacheIntent(final String action) {
        // For example, action DOWNLOAD gives com.example.player.AudioCache.action.DOWNLOAD, sent
        // explicitly to AudioCacheService with no data URI.
        return new Intent("com.example.player.AudioCache.action." + action, null, this, AudioCacheService.class);
    }

    /** @return the item's address on the content server that the settings name */
    private String addressOf(final AudioItem item) {
        // Plain concatenation, so the server string must end where the file path begins. The same
        // address is the key for downloads, deletes and the isDownloaded and getPath lookups.
        return getString(R.string.content_server) + item.file;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // Needs a non-null playlist from showPlaylist; the position indexes items because adapter
        // rows mirror them.
        final AudioItem item = playlist.items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

        // A stream can't be downloaded
        if (!item.isStream()) {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
            menu.add(0, MENU_DELETE, 0, R.string.delete);
        }
        // Every item, stream or file, offers track info.
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Looks the item up again from the row position, as onCreateContextMenu does.
        final AudioItem item = playlist.items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);

        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD:
                // Only the address is sent; the outcome comes from the service, with errors
                // arriving through ACTION_AUDIO_CACHE_ERROR.
                startService(audioCacheIntent("DOWNLOAD").putExtra("com.example.player.extra.FROM_URI", addressOf(item)));
                return true;
            case MENU_DELETE:
                startService(audioCacheIntent("DELETE").putExtra("com.example.player.extra.FROM_URI", addressOf(item)));
                return true;
            case MENU_TRACK_INFO:
                requestTrackInfo(item);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Fetches the item's track info while dialog 3 shows: a stream's metadata, a downloaded file's
     * tags, or for a file not downloaded only its title and description. */
    private void requestTrackInfo(final AudioItem item) {
        if (requestingTrackInfo)
            return;

        requestingTrackInfo = true;
        // The progress dialog opens before any work starts; ShowTrackInfo, ShowItemInfo,
        // ShowTrackInfoError and handleStreamMetadata each remove it.
        showDialog(3);

        final String address = addressOf(item);
        if (item.isStream()) {
            // Asynchronous: the listener later calls handleStreamMetadata or records an error
            // page.
            MetadataFetcher.fetch(address, new StreamMetadataListener(this, item));
        } else if (audioCacheService != null && audioCacheService.isDownloaded(address)) {
            final String path = audioCacheService.getPath(address);
            // Tags are read off the main thread because MediaMetadataRetriever opens and parses
            // the file.
            new Thread(() -> readTags(item, path)).start();
        } else {
            // Runs at once on the main thread, so dialog 3 is removed and dialog 2 shown straight
            // away.
            new ShowItemInfo(this, item).run();
        }
    }

    private void readTags(final AudioItem item, final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // extractMetadata gives null for a missing tag; updateTrackInfo tests with
            // TextUtils.isEmpty, so a null simply leaves that line out.
            final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Fields and dialogs are touched only back on the UI thread.
            runOnUiThread(() -> new ShowTrackInfo(this, item).onTrackInfo(info));
        } catch (final RuntimeException e) {
            // On failure the request flag is cleared and a toast replaces dialog 2.
            runOnUiThread(() -> {
                onTrackInfoRequestFinished(this);
                new ShowTrackInfoError(this).run();
            });
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                // Nothing more to free
            }
        }
    }

    static void onTrackInfoRequestFinished(final Audio458932 activity) {
        activity.requestingTrackInfo = false;
    }

    /** Shows a stream's metadata in dialog 2, as ShowTrackInfo shows a file's tags. */
    static void handleStreamMetadata(final Audio458932 activity, final AudioItem item, final StreamMetadata metadata) {
        // Same steps as ShowTrackInfo.onTrackInfo, except that the tag fields are blanked and the
        // stream's title fills the shoutcast field.
        activity.removeDialog(3);
        onTrackInfoRequestFinished(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // For example, title Song with station Radio X gives "Song (Radio X)"; an empty station
        // gives just "Song".
        activity.trackInfoShoutcast = metadata.station.isEmpty() ? metadata.title : metadata.title + " (" + metadata.station + ")";
        activity.trackInfoDescription = item.description;
        updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Drops the old dialog 2 so that showDialog builds it again with the new text.
        prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    /** Composes the text of dialog 2 from the track info fields that are not empty. */
    static void updateTrackInfo(final Audio458932 activity) {
        // values and labels are matched by index, so both arrays must keep the same order and
        // length.
        final String[] values = { activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast };
        final int[] labels = { R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year, R.string.track_info_shoutcast };
        final StringBuilder text = new StringBuilder();

        for (int i = 0; i < values.length; i++)
            if (!TextUtils.isEmpty(values[i]))
                text.append(activity.getString(labels[i], values[i])).append('\n');
        if (!TextUtils.isEmpty(activity.trackInfoDescription))
            text.append('\n').append(activity.trackInfoDescription);

        // trim removes the trailing newline, and the leading one when only a description is set.
        activity.trackInfoText = text.toString().trim();
    }

    /** Drops dialog 2, so that showDialog(2) builds it anew from the current track info. */
    static void prepareTrackInfoDialog(final Audio458932 activity) {
        // showDialog calls onCreateDialog only once per id and then reuses that dialog, so without
        // this removal the old message would show.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // Reads trackInfoTitle and trackInfoText as they stand, which is why each caller
            // updates them before showDialog(2).
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Indeterminate because the request reports no progress.
            progress.setIndeterminate(true);
            // Backing out gives up waiting for the request
            progress.setOnCancelListener(dialog -> onTrackInfoRequestFinished(this));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    static final class StreamMetadataListener implements MetadataFetcher.Listener {
        final Audio458932 activity;
        final AudioItem item;

        StreamMetadataListener(Audio458932 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            // The stream path of requestTrackInfo ends here when metadata arrives.
            Audio458932.handleStreamMetadata(this.activity, this.item, metadata);
        }

        @Override
        public final void onError(String html, int responseCode) {
            // Only ERROR_PAGE and ERROR_HTML keep the returned HTML. Any other code leaves
            // lastBadHtml as it was.
            if (responseCode == MetadataFetcher.ERROR_PAGE || responseCode == MetadataFetcher.ERROR_HTML)
                this.activity.lastBadHtml = html;
        }

    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio458932 activity;
        final AudioItem item;

        ShowTrackInfo(Audio458932 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Reached from readTags on the UI thread, after the tags have been read.
            this.activity.removeDialog(3);
            Audio458932.onTrackInfoRequestFinished(this.activity);
            this.activity.trackInfoTitle = this.item.title;

            // A null TrackInfo blanks the three tag fields, so a previous item's tags don't show.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // Cleared so that text from an earlier stream doesn't show for a file.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio458932.updateTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            Audio458932.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }

    }

    static final class ShowItemInfo implements Runnable {
        final Audio458932 activity;
        final AudioItem item;

        ShowItemInfo(Audio458932 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio458932.onTrackInfoRequestFinished(this.activity);
            // Here dialog 2 is dropped before the fields are set. The result is the same, since
            // the dialog is only rebuilt when showDialog(2) runs.
            Audio458932.prepareTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio458932.updateTrackInfo(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }

    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio458932 activity;

        ShowTrackInfoError(Audio458932 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            // Only removes dialog 3; readTags clears the request flag just before this runs.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
