package com.mc.Gury.MC.LDaVinte.wiliansandro;

/**
 * Listener for one item's metadata request. It hands the metadata to the activity together with
 * the item it was started for.
 */
final class Audio458932$16 implements MetadataFetcher.Listener {
    final Audio458932 activity;
    final AudioItem item;

    Audio458932$16(Audio458932 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio458932.handleStreamMetadata(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml as it
        // was.
        if (responseCode == -3 || responseCode == -1)
            this.activity.lastBadHtml = html;
    }

}
