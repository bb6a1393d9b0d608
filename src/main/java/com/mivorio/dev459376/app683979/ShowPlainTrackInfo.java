/*
 * A Runnable that shows track info for an item from its title and description only, blanking the
 * other fields. It closes dialog 3, clears the pending request and task, and opens dialog 2
 * scrolled to the top.
 */
package com.mivorio.dev459376.app683979;

final class ShowPlainTrackInfo implements Runnable {

    final Podcast26852 owner;
    final AudioItem item;

    ShowPlainTrackInfo(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.infoTask = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
