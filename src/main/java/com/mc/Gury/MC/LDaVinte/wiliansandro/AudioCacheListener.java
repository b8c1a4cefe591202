package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** Implemented by AudioCacheService, which listens to the audio cache maps. */
public interface AudioCacheListener {

    /** Told of each status change of an item of an AudioCacheMap. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
