package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** What a radio stream tells of itself: its station (icy-name) and its current title (StreamTitle). */
public class StreamMetadata {
    final String station;
    final String title;

    StreamMetadata(final String station, final String title) {
        this.station = station;
        this.title = title;
    }
}
