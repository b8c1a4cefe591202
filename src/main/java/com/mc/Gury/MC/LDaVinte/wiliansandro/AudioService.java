package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** Keeps the playlist that Audio458932_PlaylistManager last told of. No player is run here. */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
