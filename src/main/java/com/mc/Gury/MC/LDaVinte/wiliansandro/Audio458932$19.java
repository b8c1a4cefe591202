package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.widget.Toast;

/**
 * Failure path of a track info request. No info dialog is shown.
 */
final class Audio458932$19 implements Runnable {
    final Audio458932 activity;

    Audio458932$19(Audio458932 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

}
