/*
 * Passes a TrackResult and its item on to AudioActivity.showTrackInfo; on error, codes -1 and -3
 * store the error text in the activity's lastBadHtml and all other codes are ignored.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackResultListener implements Callbacks.ResultListener {
    final AudioItem item;
    final AudioActivity owner;

    TrackResultListener(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        AudioActivity.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            default:
                return;
            case -1:
                owner.lastBadHtml = error;
                return;
            case -3:
                owner.lastBadHtml = error;
                return;
        }
    }
}
