package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist: its header and its items. PlaylistStore moves it to and from a file in internal
 * storage, PlaylistExpander builds its items from string arrays.
 */
public class Playlist {
    final String id;
    final String kind;
    final String title;
    final String author;
    final String description;
    final int version;
    // When the playlist data was last updated
    final long timestamp;
    final List<AudioItem> items;

    /** A store without an id holds a new playlist, which takes its id from the app's resources.
     * @param store the playlist's data
     * @param context context for a new playlist's id; not used when the store has an id
     */
    Playlist(final PlaylistStore store, final Context context) {
        id = store.id != null ? store.id : context.getString(R.string.playlist_id);
        kind = store.kind;
        title = store.title;
        author = store.author;
        description = store.description;
        version = store.version;
        timestamp = store.timestamp;
        items = Collections.unmodifiableList(new ArrayList<>(store.items));
    }


    /** The data of a playlist, and its file format: header fields, timestamp and items. */
    static class PlaylistStore {
        enum State { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        // Set to CANCELLED from another thread to stop a load
        volatile State state = State.IDLE;
        String id;
        String kind = "audio";
        String title = "";
        String author = "";
        String description = "";
        int version = 1;
        long timestamp;
        final List<AudioItem> items = new ArrayList<>();

        PlaylistStore() {
        }

        PlaylistStore(final Playlist playlist) {
            id = playlist.id;
            kind = playlist.kind;
            title = playlist.title;
            author = playlist.author;
            description = playlist.description;
            version = playlist.version;
            timestamp = playlist.timestamp;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads a playlist file from internal storage, stopping early once cancelled.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(final Context context, final String filename) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                id = in.readUTF();
                kind = in.readUTF();
                title = in.readUTF();
                author = in.readUTF();
                description = in.readUTF();
                version = in.readInt();
                timestamp = in.readLong();
                final int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++)
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            } catch (final IOException e) {
                state = State.ERROR;
                throw e;
            }
            if (state == State.LOADING)
                state = State.DONE;
        }

        void write(final DataOutputStream out) throws IOException {
            out.writeUTF(id);
            out.writeUTF(kind);
            out.writeUTF(title);
            out.writeUTF(author);
            out.writeUTF(description);
            out.writeInt(version);
            out.writeLong(timestamp);
            out.writeInt(items.size());
            for (final AudioItem item : items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }

        /** @return the playlist, or null when its making was cancelled */
        Playlist toPlaylist() {
            return isCancelled() ? null : new Playlist(this, null);
        }
    }


    /** Builds a playlist's items from the entries of four string arrays. */
    static class PlaylistExpander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        private final String id;
        private final String kind;
        String title;
        String author;
        String description;
        int version;

        PlaylistExpander(final String id, final String kind) {
            this.id = id;
            this.kind = kind;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** One item per entry, under this expander's header.
         * @return the expanded data, whose toPlaylist() gives no playlist once cancelled
         */
        PlaylistStore expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            final PlaylistStore store = new PlaylistStore();
            if (!isCancelled())
                state = State.RUNNING;
            store.id = id;
            store.kind = kind;
            store.title = title;
            store.author = author;
            store.description = description;
            store.version = version;
            store.timestamp = System.currentTimeMillis();
            for (int i = 0; i < files.length && !isCancelled(); i++)
                store.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));

            if (isCancelled()) {
                store.state = PlaylistStore.State.CANCELLED;
            } else {
                state = State.DONE;
                store.state = PlaylistStore.State.DONE;
            }
            return store;
        }
    }
}
