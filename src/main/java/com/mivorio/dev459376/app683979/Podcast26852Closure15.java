package com.mivorio.dev459376.app683979;

final class Podcast26852Closure15 implements TrackLookup.Callback {

    final Podcast26852 owner;
    final AudioItem item;

    Podcast26852Closure15(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        Podcast26852.access$2600(owner, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
