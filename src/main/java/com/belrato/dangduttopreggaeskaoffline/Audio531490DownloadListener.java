package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490DownloadListener implements MetadataTask.DownloadListener {
    final /* synthetic */ Audio531490 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio531490DownloadListener(Audio531490 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$audioItem, trackResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message on the activity as lastBadHtml; every other code
        // is ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
