package com.mc.Gury.MC.LDaVinte.wiliansandro;

/**
 * Callback for a track info request on one item. It fills the activity's track info fields from
 * the result and then shows dialog 2.
 */
final class Audio458932$17 implements TrackInfoCallback {
    final Audio458932 activity;
    final AudioItem item;

    Audio458932$17(Audio458932 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request is marked finished whether or not any info came
        // back.
        this.activity.removeDialog(3);
        Audio458932.onTrackInfoRequestFinished(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio458932.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio458932.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }

}
