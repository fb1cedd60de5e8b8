package com.belrato.dangduttopreggaeskaoffline;

import android.media.MediaMetadataRetriever;

/** The tags of a file: title, artist, album, year and duration. */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, -1);

    public String title;
    public String artist;
    public String album;
    public String year;
    /** In ms, -1 when unknown. */
    public int duration;

    TrackInfo(String title, String artist, String album, String year, int duration) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.duration = duration;
    }

    /** The shared instance that stands for "no tags"; compared by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public boolean hasTitle() {
        return title.length() > 0;
    }

    public boolean hasDuration() {
        return duration > 0;
    }

    /** The tags of the retriever's data source; the year falls back to the year of its date. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.matches("\\d{4}.*")) {
                year = date.substring(0, 4);
            }
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year, duration != null ? Integer.parseInt(duration) : -1);
    }
}
