package com.belrato.dangduttopreggaeskaoffline;

/**
 * Bound to one item, so a result is shown for the item that was asked about.
 */
final class Audio542402DownloadListener implements MetadataTask.DownloadListener {

    final Audio542402 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackMetadata trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message in lastHtml. Every other code is ignored.
        switch (i) {
            default:
                return;

            case -1: 
            case -3: 
                this$0.lastHtml = s;
                return;
        }
    }

    Audio542402DownloadListener(Audio542402 audio542402, AudioItem audioitem)
    {
        this$0 = audio542402;
        val$item = audioitem;
    }
}
