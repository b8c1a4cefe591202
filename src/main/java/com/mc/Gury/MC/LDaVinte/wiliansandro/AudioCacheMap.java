package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The items of one audio cache file, keyed by the address they are downloaded from, and that
 * file's form in internal storage.
 */
public class AudioCacheMap {
    /** A map that belongs to no cache file */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    // Told when the map itself deletes a downloaded file
    volatile DeleteListener deleteListener;
    // Told of every status change
    volatile AudioCacheListener.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(final String key) {
        return items.containsKey(key);
    }

    /** @return the item, or an empty one when the key is unknown */
    CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain(final String key) {
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    void setStatus(final String key, final CacheItem.CacheStatus status) {
        obtain(key).status = status;

        final AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    void markCached(final String key, final boolean cached) {
        obtain(key).downloaded = cached;
    }

    boolean isDownloaded(final String key) {
        return getItem(key).downloaded;
    }

    /** @return the item's file, or "" when the key is unknown */
    String getPath(final String key) {
        return getItem(key).path;
    }

    void setPath(final String key, final String path) {
        obtain(key).path = path;
    }

    void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    /** @return where downloads go: a folder in the temporary directory, which Android sets to the
     * app's cache directory */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** @return a file in getDirectory() for the key: its hash and the last part of its address */
    String getTempPath(final String key) {
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Takes in the other map's items. Where both hold a key, a downloaded item of this map stays,
     * and the other's downloaded file, if it is another one, is deleted and reported to
     * deleteListener.
     */
    void mergeFrom(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem mine = items.get(key);
            final CacheItem theirs = entry.getValue();

            if (mine == null || !mine.downloaded) {
                items.put(key, theirs);
            } else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
                new FileDeleteTask(success -> {
                    final DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, theirs.path, success);
                }).execute(theirs.path);
            }
        }
    }

    /** Reads a cache file of internal storage into a new map.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }

        return map;
    }

    /** Writes the map to a cache file of internal storage. */
    void save(final Context context, final String filename) throws IOException {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (final Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
