package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393DownloadListener implements com.belrato.dangduttopreggaeskaoffline.MetadataTask.DownloadListener {
    
    final Audio542393 this$0;
    final AudioItem val$item;
    
    Audio542393DownloadListener(Audio542393 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onResult(TrackMetadata result)
    {
        this$0.showTrackInfo(val$item, result);
    }
    
    @Override
    public final void onError(String msg, int prog)
    {
        // Only progress values -1 and -3 store the message in lastHtml; all other values leave it
        // unchanged.
        switch (prog)
        {
            case -1:
            case -3:
                this$0.lastHtml = msg;
                break;
            default:
                break;
        }
    }
}
