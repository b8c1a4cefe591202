package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** One entry of a playlist: an audio file or a radio stream on the content server. */
public class AudioItem {
    static final String TRACK_TYPE_STREAM = "stream";

    // Address of the file or stream, relative to the content server
    final String file;
    final String title;
    final String description;
    // "file" or "stream"
    final String trackType;

    AudioItem(final String file, final String title, final String description, final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isStream() {
        return TRACK_TYPE_STREAM.equals(trackType);
    }
}
