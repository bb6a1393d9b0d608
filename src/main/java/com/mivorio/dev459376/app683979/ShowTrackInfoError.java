/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev459376.app683979;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    final Podcast26852 owner;

    ShowTrackInfoError(Podcast26852 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
