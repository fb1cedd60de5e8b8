package com.belrato.dangduttopreggaeskaoffline;

/**
 * Forwards a track lookup result for one item back to the activity.
 */
final class Audio531488DownloadListener
  implements MetadataTask.DownloadListener
{
  final Audio531488 activity;
  final AudioItem item;
  
  Audio531488DownloadListener(Audio531488 paramAudio531488, AudioItem paramAudioItem)
  {
    this.activity = paramAudio531488;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackResult)
  {
    this.activity.showTrackInfo(this.item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
