/*
 * Routes the outcome of a MetadataTask for one AudioItem back to Audio531488: a result goes to
 * showTrackInfo, and a bad-data or not-Shoutcast error stores the url in lastBadHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531488DownloadListener
  implements MetadataTask.DownloadListener
{
  final Audio531488 activity;
  final AudioItem item;
  
  Audio531488DownloadListener(Audio531488 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Any other error code is ignored and leaves lastBadHtml unchanged.
    if ((code == MetadataTask.ERROR_BAD_DATA) || (code == MetadataTask.ERROR_NOT_SHOUTCAST)) {
      this.activity.lastBadHtml = url;
    }
  }
}
