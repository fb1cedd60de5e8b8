/*
 * Forwards a MetadataTask result, together with the stored AudioItem, to
 * Audio531493.showTrackInfo. On error, only ERROR_BAD_DATA and ERROR_NOT_SHOUTCAST store the url
 * in lastBadHtml, and any other code is dropped without effect.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
* Receives the result of a track lookup and remembers the page text on errors.
*/
final class Audio531493DownloadListener implements MetadataTask.DownloadListener {
final  Audio531493 owner;
final AudioItem item;
Audio531493DownloadListener(Audio531493 audio531493, AudioItem audioitem)
       {
          owner = audio531493;
          item = audioitem;
       }

	   @Override
	   public final void onResult(TrackMetadata trackresult)
	    {
	        owner.showTrackInfo(item, trackresult);
	    }

	   @Override
	   public final void onError(String url, int code)
	    {
	        if(code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST)
	        {
	            owner.lastBadHtml = url;
	        }
	    }
	}
