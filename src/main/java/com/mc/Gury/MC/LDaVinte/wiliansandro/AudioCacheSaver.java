package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the audio cache map registered under FILENAME to that file in internal storage, as a
 * foreground service, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX_BROADCAST = "com.example.player.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";

    // Set when the service is stopped before its work is done
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the services that write cache files. */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /** Sends the broadcast PREFIX + result, carrying the extras of the request. */
    static void broadcast(final Context context, final String prefix, final String result, final Intent request) {
        final Intent intent = new Intent(prefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";

        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        broadcast(this, PREFIX_BROADCAST, result, intent);
    }
}
