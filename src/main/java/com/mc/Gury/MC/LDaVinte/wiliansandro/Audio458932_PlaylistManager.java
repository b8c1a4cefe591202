package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mc.Gury.MC.LDaVinte.wiliansandro.Playlist.PlaylistExpander;
import com.mc.Gury.MC.LDaVinte.wiliansandro.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists as a background IntentService and provides
 * PlaylistStatus, the status of the current playlist.
 */
public class Audio458932_PlaylistManager extends IntentService {
    private static final String PREFIX_PLAYLIST_MANAGER = "com.example.player.Audio458932.PlaylistManager.";

    // Name of the preferences where the status is stored
    private static final String PREFERENCES_NAME = "com.example.player.Audio458932.PlaylistManager";

    // Prefix of the extras of the actions and broadcasts
    private static final String PREFIX_EXTRA = "com.example.player.PlaylistManager.extra.";

    // Actions sent to this service
    private static final String ACTION_LOAD_PLAYLIST =
            PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    // Broadcasts fired when the service has loaded a playlist, or could not load it
    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast fired when the service has expanded the current playlist
    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast fired when the service has stored a playlist
    public static final String ACTION_PLAYLIST_SAVED =
            PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";

    // Broadcast fired when there's a loading, expanding or saving error
    public static final String ACTION_ERROR = PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";

    // Parameters for the actions and broadcasts
    private static final String EXTRA_PARAM_FILENAME =
            PREFIX_EXTRA + "FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            PREFIX_EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_STATUS =
            PREFIX_EXTRA + "STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID =
            PREFIX_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID =
            PREFIX_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID =
            PREFIX_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
            PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
            PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
            PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";

    // The playlist loader/saver and the expander handled by this IntentService
    private volatile PlaylistStore playlistLoader;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread. volatile makes the latest instance visible there.
     */
    private volatile PlaylistExpander playlistExpander;

    // Status of the currently loaded playlist, stored in the preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set by onStartCommand() when a cancel request arrives
    private volatile boolean cancelled;

    // Playlist currently being handled by this service, if any
    private static Playlist currentPlaylist;

    // Broadcast manager to inform about stuff happening in the playlist
    private LocalBroadcastManager broadcastManager;



    /** Builds an Intent to load a playlist asynchronously, with no age limit.
     * @param context context, typically, "this" in an Activity
     * @param filename filename of the playlist
     * @return an Intent which should be used with "startService"
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio458932_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // 0 means no age limit. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /** Builds an Intent to expand the current playlist from four string-array resources.
     * @param context context, typically, "this" in an Activity
     * @param filename filename to save the expanded playlist under, if saveAfterExpanding
     * @param filesResId resource id of the items' file addresses
     * @param titlesResId resource id of the items' titles
     * @param descriptionsResId resource id of the items' descriptions
     * @param trackTypesResId resource id of the items' track types
     * @param saveAfterExpanding whether to save the expanded playlist
     * @return an Intent which should be used with "startService"
     */
    static Intent createExpandIntent(final Context context, final String filename, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding) {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, context, Audio458932_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_PARAM_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, saveAfterExpanding);

        return intent;
    }


    /** Builds an Intent to break off the running load or expansion.
     * @param context context, typically, "this" in an Activity
     * @return an Intent which should be used with "startService"
     */
    static Intent createCancelIntent(final Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio458932_PlaylistManager.class);
    }


    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio458932_PlaylistManager() {
        super("Audio458932_PlaylistManager");
    }


    /** Loads a playlist from internal storage.
     * @param filename file name of the playlist
     * @param maxAgeMillis when was its data last updated; if older than this, it won't be loaded;
     *                     0 = no time limit
     * @return loaded playlist, or null if it has been cancelled or if there was a problem loading it
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // A new store is made for each load. onStartCommand and onDestroy can only cancel the one
        // most recently stored here.
        playlistLoader = new PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns without setting a status; onHandleIntent reports it.
                if (playlistLoader.isCancelled() || playlistLoader.state == PlaylistStore.State.ERROR) {
                    // Aborted, or there was a problem loading it
                    if (!playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    final long age = now - playlistLoader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // maxAge 86400000 ms, a timestamp 25 hours old gives an age of 90000000 ms, so
                    // the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // Fresh copy
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // The method returns null here, which onHandleIntent reports as
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /** Get the status of the current playlist.
     * @param ctx context
     * @return status
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from the preferences, not from the field, so any component can query
        // it. valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        final SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    public static String getPrefix() {
        return PREFIX_PLAYLIST_MANAGER;
    }


    /** Set the current playlist.
     * @param p playlist
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }


    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename writes nothing and is reported as
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistStore(playlist);

            if (playlistLoader != null) {
                DataOutputStream os = null;

                try {
                    playlistLoader.state = PlaylistStore.State.SAVING;

                    IOException ioException = null;
                    try {
                        // MODE_PRIVATE replaces any existing file with the same name.
                        os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistLoader.write(os);
                        playlistLoader.state = PlaylistStore.State.DONE;
                    } catch (final IOException e) {
                        ioException = e;
                        playlistLoader.state = PlaylistStore.State.ERROR;
                    } finally {
                        // If flush or close throws, that exception reaches the outer catch, so the
                        // save is reported as ERROR_SAVING even after a complete write.
                        if (os != null) {
                            try {
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }

                    // The write failure is rethrown so it reaches the same catch as a failure in
                    // flush or close.
                    if (ioException == null) {
                        setStatus(PlaylistStatus.SAVED);

                        // Tell the listeners that the list has been saved
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    } else
                        throw ioException;
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /** Set the status of the current playlist and saves it in the preferences.
     * @param status status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }


    private void broadcastError(final String filename, final String playlistId) {
        final Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ACTION_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so callers must set the status before
        // broadcasting.
        intentToBroadcast.putExtra(EXTRA_PARAM_STATUS, status.name());

        if (filename != null)
            intentToBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);

        if (playlistId != null)
            intentToBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intentToBroadcast);
    }


    /** Gets the playlist currently loaded in the service.
     * @return the current playlist, or null if there isn't any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Whether the playlist is currently being expanded.
     * @param ctx context
     * @return true if the playlist is currently being expanded, false otherwise
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    /** Whether the playlist is currently being loaded or expanded.
     * @param ctx context
     * @return true if the playlist is currently being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /** Whether the playlist is currently being saved or expanded.
     * @param ctx context
     * @return true if the playlist is currently being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Break off any running store or expansion operation, unless a save is in progress
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.state == PlaylistStore.State.LOADING || playlistLoader.state == PlaylistStore.State.SAVING))
            playlistLoader.state = PlaylistStore.State.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.state == PlaylistExpander.State.PENDING || playlistExpander.state == PlaylistExpander.State.RUNNING))
            playlistExpander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist in the background and inform others
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Tell the listeners that the list could not be loaded
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBroadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                        intentToBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    } else if (playlist != null) {
                        // Tell the listeners that the list has been loaded
                        final Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        intentToBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        intentToBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand current playlist
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);
                // This copies the static field, so a later setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistToExpandId = playlistToExpand.id;

                    // All four resource ids must be given. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.kind);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.version = playlistToExpand.version;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Tell the listeners that the list has been expanded
                        if (expandedPlaylist != null) {
                            final Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE action stores the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            intentToBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentToBroadcast);
                        }

                        // The save runs in the same worker call after the EXPANDED broadcast, so
                        // listeners get EXPANDED first and then SAVED or ERROR.
                        if (saveAfterExpanding && expandedPlaylist != null)
                            savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save current playlist
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent handles queued intents one at a time, so a cancel must act here to reach
        // work already running. cancelled is never reset, so later LOAD or EXPAND intents handled
        // by this instance report as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistStore.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
