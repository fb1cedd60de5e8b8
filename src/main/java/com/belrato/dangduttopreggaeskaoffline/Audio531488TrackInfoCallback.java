package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fills the track-info fields for one item and shows dialog 2.
 */
final class Audio531488TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio531488 activity;
  final AudioItem item;
  
  Audio531488TrackInfoCallback(Audio531488 paramAudio531488, AudioItem paramAudioItem)
  {
    this.activity = paramAudio531488;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    // When no info arrives, artist, album and year are blanked. Title and description always come
    // from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.clearTrackInfoFields();
    this.activity.showDialog(2);
  }
}
