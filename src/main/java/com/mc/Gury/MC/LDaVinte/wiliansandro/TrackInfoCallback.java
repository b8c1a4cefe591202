package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** Told on the main thread of the result of a track info request; null when no info came back. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
