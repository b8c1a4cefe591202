package com.mc.Gury.MC.LDaVinte.wiliansandro;

/**
 * Shows dialog 2 for the item without fetched info: only the title and description are filled and
 * all other fields are empty.
 */
final class Audio458932$18 implements Runnable {
    final Audio458932 activity;
    final AudioItem item;

    Audio458932$18(Audio458932 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the request is ended before the fields are filled.
        this.activity.removeDialog(3);
        Audio458932.onTrackInfoRequestFinished(this.activity);
        Audio458932.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio458932.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
