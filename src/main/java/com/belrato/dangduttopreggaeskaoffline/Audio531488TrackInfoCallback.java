/*
 * Takes the result of a track info lookup for one item and shows it in the activity's dialog 2.
 * Title and description always come from the item. Artist, album and year come from the result, or
 * are blanked when it is null. The shoutcast field is always blanked.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531488TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio531488 activity;
  final AudioItem item;
  
  Audio531488TrackInfoCallback(Audio531488 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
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
