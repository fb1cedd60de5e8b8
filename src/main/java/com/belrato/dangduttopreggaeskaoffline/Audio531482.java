/*
 * Shows one album's track list. For a tapped or long-pressed track it shows a progress dialog
 * while that track's details are fetched, then an info dialog with the details. The list comes
 * from Audio531482_PlaylistManager, a service that onCreate asks to load a saved json playlist;
 * the service answers with local broadcasts, and a not-loaded answer makes this screen ask for the
 * playlist to be expanded from resource arrays. Preparing the progress dialog picks a fetch task
 * by item kind and hands it a listener built with this screen. The trackInfo fields that
 * onPrepareDialog copies into the info view are saved with the dialog flag and the pending item,
 * and restored in onCreate.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * An album screen that lists its tracks and shows the track info of the one tapped or chosen from
 * its long-press menu. It plays nothing itself.
 */
public class Audio531482 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Title line of the info dialog; when it is null or empty, onPrepareDialog shows the no-title
     * string instead.
     */
    String trackInfoTitle;
    /**
     * The album, artist and year sections are hidden when their field is null or empty;
     * fillTrackInfo always blanks them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Status, listener and bitrate summary built by fillTrackInfo from stream metadata; it is
     * empty when there is no metadata.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Bundle keys: onSaveInstanceState and onCreate must write and read each value under the same
     * key.
     */
    private static final String GETTING_TRACK_KEY = "GettingTrackInfo";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    /**
     * A saved playlist older than this is expanded again from the resources.
     */
    private static final long DYNAMIC_LIST_REFRESH_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: 2 is the info
     * dialog, 3 the progress dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group id of the long-press entry; onContextItemSelected acts only on items in this group.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * A checker owned by this class, so its per-class reachability cache is separate from the one
     * in AndromoActivity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate; onStart registers the playlist receiver with it, and onStop unregisters the
     * receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The inflated info view, kept so onPrepareDialog and onSaveInstanceState can find its text
     * views and its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text: saved from the live view, restored in onCreate, and applied
     * by a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose details are being fetched. It is set by a tap or a menu pick and cleared when a
     * result is handled or the fetch is cancelled. It is also saved in the bundle.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask metadataTask;
    /**
     * True while the info dialog is meant to be open; its OK button and its cancel listener set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * isNewMetadata compares a live stream's uri with this value; when they match, the stream
     * fetch is skipped.
     */
    volatile String lastMetadataHtml;

    /**
     * Current track list: null until a manager broadcast or onStart supplies one.
     */
    private Playlist playlist;

    /**
     * Bound to the looper of the thread that creates the activity; task callbacks post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Runs a second after creation, by the base class's post, and loads the content ad into
     * contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Asks the playlist manager service to load the saved json playlist, with ifOlderThan passed
     * as the max age in milliseconds. The answer comes back as one of the broadcasts that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylistIfStale(long ifOlderThan) {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.action.LOAD",
                null, this, Audio531482_PlaylistManager.class);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio531482_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThan);
        startService(intent);
    }

    /**
     * A tap on a row opens its track info. Negative positions, such as a missing adapter position,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        showTrackInfoOf(position);
    }

    /**
     * Every item carries the playlist position as its id. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // For a valid index whose item is null, the menu gets a generic header but no entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The item id is the position, read back by onContextItemSelected; the order is 0.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    /**
     * Builds the dialog text for an item from stream metadata. With real metadata, the song title
     * goes below the item title and the status and listener counts fill the shoutcast section.
     * With null, or the very instance that TrackMetadata.empty() returns, only the item title and
     * description are kept. Artist, album and year are blanked in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, item "Live" and song "Song A" give "Live", two line separators, then
            // "Song A"; an empty song title leaves just "Live".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online; the five lines are
            // joined with the platform line separator.
            details = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once. It then posts the swap from the progress
     * dialog to the info dialog, so the dialog work runs on the handler's thread whichever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed dialog, so the next showDialog for this id
                    // calls onCreateDialog again and gets a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // Reset before showDialog, because onPrepareDialog posts a scroll to this
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastMetadataHtml; a live stream with a null
     * uri therefore gets TrackMetadata.empty() without a fetch.
     */
    private boolean isNewMetadata(String sourceUri) {
        return sourceUri != null && !sourceUri.equals(lastMetadataHtml);
    }

    /**
     * Clears the lookup task once it has delivered, so the cancel listener and onSaveInstanceState
     * no longer see a fetch in progress.
     */
    void hideTrackInfoProgress() {
        metadataTask = null;
    }

    /**
     * The info dialog opens scrolled to the top for a new track.
     */
    void showTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending item once its info is on screen.
     */
    void clearTrackInfoFields() {
        pendingTrackItem = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fills the list from the playlist manager's broadcasts: a saved playlist is loaded, a missing
     * or stale one is expanded again from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)
                    || "com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Both the loaded and the expanded answer read the playlist from the manager
                // rather than from the intent; a null result keeps the current list.
                Playlist loadedPlaylist = Audio531482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshPlaylistAdapter();
                }
            } else if ("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A not-loaded answer leads to an expansion request from the resource arrays.
                expandPlaylist();
            }
        }
    }

    /**
     * The first call builds the adapter from this screen, the playlist and the row layout; later
     * calls only hand the adapter the new playlist. Nothing happens before onCreate has set
     * recyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio531482));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * Sets a playlist built by PlaylistExpander for the album's path as the manager's current one.
     * It then starts the service with the four resource arrays, asks it to save the result, and
     * uses the application context for the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio531482/playlist_972270_855081_531482";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();

        // Set before startService, so getCurrentPlaylist already returns this playlist while the
        // service works on it.
        Audio531482_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531482_track_files);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531482_track_titles);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531482_track_descriptions);
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531482_track_types);
        // Same file name as in loadPlaylistIfStale, so the playlist saved after expanding is the
        // one the next load reads.
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio531482_playlist.json");
        intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Goes through this class's own checker; the checker does not use the theme family
        // argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The scroll offset is read from the live scroll view only while the info dialog is showing.
     * In any other case no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats its presence as track info being
        // restored.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_KEY, pendingTrackItem);
        }
        outState.putString(LastBad7Html, lastMetadataHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, this.trackInfoTitle);
        outState.putString(TrackInfoAlbum, this.trackInfoAlbum);
        outState.putString(TrackInfoArtist, this.trackInfoArtist);
        outState.putString(TrackInfoYear, this.trackInfoYear);
        outState.putString(TrackInfoShoutcast, this.trackInfoShoutcast);
        outState.putString(TrackInfoDescription, this.trackInfoDescription);
    }

    /**
     * The receiver is registered once per start and unregistered in onStop. It depends on
     * localBroadcastManager, which is set in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Because onStop always sets the receiver back to null, each start registers exactly one
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // A result that arrived while stopped is picked up here.
        if (!Audio531482_PlaylistManager.isLoadingOrExpanding(this)) {
            Playlist current = Audio531482_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
                refreshPlaylistAdapter();
            }
        }
    }

    /**
     * Unregistering here means broadcasts sent while the screen is stopped are not received;
     * onStart makes up for that by reading the manager's current playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Every context item carries the playlist position as its id; only the track-info group is
     * handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The id was set to the row position when the menu was built, so only the group decides
        // what the item means.
        int group = item.getGroupId();
        if (group == MENU_GROUP_TRACK_INFO) {
            showTrackInfoOf(position);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the item and opens the progress dialog, whose onPrepareDialog starts the fetch for
     * pendingTrackItem. A null playlist or a null item opens nothing.
     */
    private void showTrackInfoOf(int position) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                pendingTrackItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Each managed dialog is built once until removeDialog drops it; its contents are filled every
     * time it is shown, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent and kept in trackInfoView, where onPrepareDialog fills
                // it and onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState
                                // records the dialog as closed and saves no scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task is running. The task is cancelled with
                        // interruption allowed and the pending item is dropped. The dialog is
                        // removed so the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is filled only while the flag says the dialog is open and after
                // onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each of the five sections below shows its heading, divider and text only
                    // when its field is non-empty; otherwise all three are set to GONE so they
                    // take no space.
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so that the scroll runs after the dialog's layout pass; it is
                            // scheduled only when the description section is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the metadata fetch the progress dialog waits for. Live streams use
            // MetadataTask, but only when the source differs from lastMetadataHtml. Otherwise the
            // info dialog opens at once with empty metadata. Bundled assets use AssetMetadataTask,
            // and all other items use StreamInfoTask. Every path ends in the info dialog, or in the
            // dialog being removed.
            case DIALOG_GETTING_TRACK_INFO: {
                // Read once into a local, so the listener handed to the task keeps this item even
                // if pendingTrackItem changes later.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewMetadata(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            MetadataTask streamMetadataTask =
                                    new MetadataTask(new Audio531482DownloadListener(Audio531482.this, audioItem));
                            // Stored so that the progress dialog's cancel listener and onDestroy
                            // can stop the fetch.
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                        return;
                    }
                    pendingTrackItem = audioItem;
                    TrackInfoCallback metadataListener = new Audio531482TrackInfoCallback(Audio531482.this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            String source = audioItem.uri;
                            // The asset folder comes from this screen's playlist, or from the
                            // manager's when none is set yet. For example, folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                            Playlist folderPlaylist = playlist != null ? playlist : Audio531482_PlaylistManager.getCurrentPlaylist();
                            String folder = folderPlaylist != null ? folderPlaylist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            // openFd throws IOException when the asset can't be opened. The catch
                            // clears the pending fetch and opens the info dialog without details.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio531482ShowInfoRunnable(Audio531482.this, audioItem));
                            }
                        }
                        return;
                    }
                    // Items that are neither live streams nor assets have their info read from the
                    // uri by StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item there is nothing to fetch. Removal and the failure toast
                    // are posted, so they run after showDialog has finished preparing this dialog.
                    if (handler != null) {
                        handler.post(new Audio531482ErrorToastRunnable(Audio531482.this));
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart, which runs after onCreate, registers the receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531482_activity_title);

        // Set before the load request so that refreshPlaylistAdapter can attach the adapter once
        // the manager answers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pending item also counts as restoring, even when the dialog flag was false;
            // that choice selects the zero max age below.
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = restoringTrackInfo;
            lastMetadataHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_KEY);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
        } else {
            restoringTrackInfo = false;
        }

        // If the manager isn't already loading, the playlist is loaded from its json file, or
        // expanded when there is none yet. A max age of 0 is passed instead of one day when track
        // info is shown or being restored.
        if (!Audio531482_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fresh start passes 24 × 60 × 60 × 1000 = 86,400,000 ms; shown or restored info
            // passes 0.
            loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DYNAMIC_LIST_REFRESH_AGE : 0L);
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops a lookup that is still running and drops the pending item before the base class
        // removes its ad callback.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        super.onDestroy();
    }

}
