package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** One entry of the audio cache: where its file is, whether it is downloaded, and the status and
 * progress of its download.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    /** @return a new item: no file, not downloaded, READY */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
