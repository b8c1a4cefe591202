package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the audio cache file FILENAME of internal storage into a new map, registers it with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX_BROADCAST = "com.example.player.AudioCacheLoader.broadcast.";

    // Set when the service is stopped before its work is done
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;

        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, result, intent);
    }
}
