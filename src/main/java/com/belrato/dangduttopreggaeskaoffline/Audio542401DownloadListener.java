package com.belrato.dangduttopreggaeskaoffline;

// Callback instances
final class Audio542401DownloadListener implements MetadataTask.DownloadListener
{
    final Audio542401 this$0;
    final AudioItem item;

	@Override
	final public void onResult(TrackMetadata result)
	{
	       this$0.showTrackInfo(item, result);
	}

	/**
	 * Only statuses -1 and -3 store the message in lastHtml. Any other error is dropped.
	 */
	@Override
    final public void onError(String message, int status)
    {
    	 // The message is kept as given, with no check or trimming.
    	 if ((status == -1)||(status == -3))
         {
              this$0.lastHtml = message;
         }
    }

    Audio542401DownloadListener(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        this$0 = audio542401;
        item = audioitem;
    }
}
