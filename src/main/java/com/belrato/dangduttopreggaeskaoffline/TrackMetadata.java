package com.belrato.dangduttopreggaeskaoffline;

/** The status of a live stream, as its SHOUTcast server reports it on /7.html. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Stream status: 0 = offline, anything else = online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle = "";

    TrackMetadata() {
    }

    /** The shared instance that stands for "no status"; compared by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song playing now, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
