package com.mivorio.dev459376.app683979;

final class Podcast26852Closure16 implements TrackMetadataListener {

    final Podcast26852 owner;
    final AudioItem item;

    Podcast26852Closure16(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        Podcast26852.access$4600(owner);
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
        Podcast26852.access$4400(owner);
        owner.showingTrackInfo = true;
        Podcast26852.access$4800(owner);
        owner.showDialog(2);
    }

}
