package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records KEY as downloaded at PATH in the audio cache file AUDIO_CACHE_FILENAME, which is not the
 * one AudioCacheService has current, and saves that file, as a foreground service. Broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX_BROADCAST = "com.example.player.AudioCacheUpdater.broadcast.";
    private static final String PREFIX_EXTRA = "com.example.player.extra.";

    // Set when the service is stopped before its work is done
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(PREFIX_EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX_EXTRA + "KEY");
        String result = "CANCELLED";

        try {
            // The map in memory, if that file has one, else the file itself, else a new file
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            map.setPath(key, intent.getStringExtra(PREFIX_EXTRA + "PATH"));
            map.markCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            if (!cancelled) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, result, intent);
    }
}
