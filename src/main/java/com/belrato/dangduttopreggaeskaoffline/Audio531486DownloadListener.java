package com.belrato.dangduttopreggaeskaoffline;

/**
 * A download listener that passes the downloaded metadata of an item on to
 * the activity and keeps the url of codes -3 and -1.
 */
final class Audio531486DownloadListener implements MetadataTask.DownloadListener
{
    final Audio531486 outer;
    final AudioItem item;
    
    /**
     * Constructor sets the item to download.
     * 
     * @param item
     */
    Audio531486DownloadListener(final Audio531486 audio531486, final AudioItem item) {
        super();
        this.outer = audio531486;
        this.item = item;
    }
    
    /**
     * @param metadata
     */
    @Override
    public final void onResult(final TrackMetadata metadata) {
        // Passes on the item that was fixed at construction.
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    /**
     * @param buffer
     * @param result
     */
    @Override
    public final void onError(final String buffer, final int result) {
        // Only these two results replace lastBad7Html. Any other result leaves the previous text
        // in place.
        if (result == -3 || result == -1) {
            outer.lastBad7Html = buffer;
        }
    }
}
