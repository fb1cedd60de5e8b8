/*
 * Passes one item's downloaded metadata to the activity's showTrackInfo. On error it stores the
 * html text in lastBadHtml only for codes -3 and -1, and any other code leaves the old value.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531484DownloadListener implements com.belrato.dangduttopreggaeskaoffline.MetadataTask.DownloadListener {
  final Audio531484 audio;
  final AudioItem item;
  
  Audio531484DownloadListener(final Audio531484 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(final String lastBadHtml, final int lastError) {
    if (lastError == -3 || lastError == -1) {
      audio.lastBadHtml = lastBadHtml;
    }
  }
  
  @Override
  public final void onResult(final TrackMetadata trackResult) {
    audio.showTrackInfo(item, trackResult);
  }
}
