package com.belrato.dangduttopreggaeskaoffline;

final class Audio531482TrackInfoCallback implements TrackInfoCallback {
    final Audio531482 this$0;

    final AudioItem val$item;

    
    /**
     * Holds the outer activity and the item whose info is shown.
     */
    Audio531482TrackInfoCallback(Audio531482 audio531482,
    final AudioItem val$item) {
this.this$0 = audio531482;
this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(
        final TrackInfo pTrackInfo) {
this$0.removeDialog(3);
this$0.hideTrackInfoProgress();
this$0.trackInfoTitle = val$item.title;
// A null result leaves artist, album and year as empty strings, never null.
if (pTrackInfo != null) {
    this$0.trackInfoArtist = pTrackInfo.artist;
    this$0.trackInfoAlbum = pTrackInfo.album;
    this$0.trackInfoYear = pTrackInfo.year;
} else {
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
}
// All fields are set before showDialog(2), so the dialog is shown with the values set here.
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;
this$0.showTrackInfoFields();
this$0.showingTrackInfo = true;
this$0.clearTrackInfoFields();
this$0.showDialog(2);
    }

}
