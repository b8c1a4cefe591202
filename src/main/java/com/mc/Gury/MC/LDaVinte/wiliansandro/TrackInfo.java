package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** The tags of a downloaded track; a tag the file lacks is null. */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
