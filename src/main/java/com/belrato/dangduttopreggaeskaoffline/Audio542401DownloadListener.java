/*
 * Listener for a MetadataTask. A result is passed with its item to the activity's showTrackInfo,
 * while two of the error codes store the failing URL in the activity's lastHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

// Callback instances
final class Audio542401DownloadListener implements MetadataTask.DownloadListener
{
    final Audio542401 activity;
    final AudioItem item;

	@Override
	final public void onResult(TrackMetadata result)
	{
	       activity.showTrackInfo(item, result);
	}

	@Override
    final public void onError(String url, int code)
    {
    	 // Any other error code is ignored.
    	 if ((code == MetadataTask.ERROR_NOT_SHOUTCAST)||(code == MetadataTask.ERROR_BAD_DATA))
         {
              activity.lastHtml = url;
         }
    }

    Audio542401DownloadListener(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        activity = audio542401;
        item = audioitem;
    }
}
