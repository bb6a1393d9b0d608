package com.mivorio.dev459376.app683979;

final class Podcast26852Closure17 implements Runnable {

    final Podcast26852 owner;
    final AudioItem item;

    Podcast26852Closure17(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast26852.access$4600(owner);
        Podcast26852.access$4800(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast26852.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
