/*
 * Passes the outcome of a metadata lookup for one item back to its Audio542399 owner: a result
 * goes to showTrackInfo with the bound item, while errors can only touch lastTrackUrl.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542399DownloadListener implements MetadataTask.DownloadListener {
  final Audio542399 owner;
  final AudioItem item;

  Audio542399DownloadListener(Audio542399 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result) {
    owner.showTrackInfo(item, result);
  }

  /**
   * Only codes -3 and -1 record the url as lastTrackUrl; other codes are ignored.
   */
  @Override
  public final void onError(String url, int code) {
    if (code != MetadataTask.ERROR_BAD_DATA) {
      if (code != MetadataTask.ERROR_NOT_SHOUTCAST) return;
    }
    owner.lastTrackUrl = url;
  }
}
