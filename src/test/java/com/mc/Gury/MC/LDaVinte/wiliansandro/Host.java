/*
 * Drains every service start the app requested under Robolectric and runs each one by hand, since
 * services are not started on their own in these tests. The caller's AudioCacheService instance
 * gets onStartCommand; each other known service is built fresh and its onHandleIntent is called
 * directly. The main looper is idled before the loop and after each intent, so work those services
 * post, including further service starts, is queued and handled in the same call.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the services that the app started, one intent at a time, as the host would. */
final class Host {
    private Host() {
    }

    static void runStartedServices(final AudioCacheService audioCacheService) {
        // Runs posted work first so that starts it requests are queued before draining.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            // An intent naming any other class is removed from the queue and ignored.
            if (name.equals(AudioCacheService.class.getName()))
                audioCacheService.onStartCommand(intent, 0, 1);
            else if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(Audio458932_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio458932_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
