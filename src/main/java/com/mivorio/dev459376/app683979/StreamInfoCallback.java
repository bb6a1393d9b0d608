/*
 * Callback for a track lookup. A result is passed to the owner's showTrackInfo together with the
 * item; on error codes -3 or -1 the returned HTML is kept in lastBadHtml, and other errors are
 * ignored.
 */
package com.mivorio.dev459376.app683979;

final class StreamInfoCallback implements TrackLookup.Callback {

    final Podcast26852 owner;
    final AudioItem item;

    StreamInfoCallback(Podcast26852 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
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
