/*
 * A listener that fills the owner's track info fields for an item from received metadata and then
 * opens dialog 2. Title and description come from the item; artist, album and year come from the
 * metadata, or are blank when it is null. It also closes dialog 3, clears the pending item and
 * info task, and resets the info scroll position.
 */
package com.mivorio.dev459376.app683979;

final class TrackInfoCallback implements TrackMetadataListener {

    final Podcast26852 owner;
    final AudioItem item;

    TrackInfoCallback(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoTask = null;
        owner.showDialog(2);
    }

}
