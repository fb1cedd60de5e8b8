/*
 * Shows track info for an item with no lookup result. When run, it removes dialog 3, calls the
 * activity's two reset methods and takes the title and description from the item. It blanks the
 * other fields, marks the info as showing and opens dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531488ShowInfoRunnable
  implements Runnable
{
  final Audio531488 activity;
  final AudioItem item;
  
  Audio531488ShowInfoRunnable(Audio531488 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Both activity calls run before the fields are set here, whereas Audio531488TrackInfoCallback sets the fields first.
    this.activity.hideTrackInfoProgress();
    this.activity.clearTrackInfoFields();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
