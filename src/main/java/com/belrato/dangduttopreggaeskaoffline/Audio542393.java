/*
 * Lists one playlist of audio tracks and shows a track-info dialog for a tapped row. The playlist
 * comes from the Audio542393_PlaylistManager service: onCreate asks it to load a saved JSON file,
 * and a receiver registered from onStart to onStop takes its broadcasts, expanding the playlist
 * from resource arrays when the load fails. A tap stores the item and shows a progress dialog
 * whose preparation starts a lookup suited to the track: live-stream metadata, an asset file or a
 * stream. showTrackInfo fills the trackInfo fields, which onPrepareDialog turns into dialog
 * sections, and these fields, the pending item and the showing flag survive restarts through the
 * saved instance state.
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

public class Audio542393 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog/removeDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" case for this activity.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered with broadcastManager: set in onStart, unregistered and
     * cleared in onStop.
     */
    private Audio542393.PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until the manager's playlist arrives; taps and context menus do nothing while it is
     * null.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Inflated by onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState; it is null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True from the moment new info is ready until the info dialog is dismissed with OK or
     * cancelled; onPrepareDialog fills the dialog only while it is true, and it is saved across
     * restarts.
     */
    boolean showingTrackInfo;
    /**
     * These six strings each feed one section of the info dialog, and a null or empty value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's text, saved while the dialog is showing and
     * reapplied after its content is set.
     */
    private int trackInfoScrollY;
    /**
     * Compared with a live stream's uri before fetching metadata, where an equal uri skips the
     * fetch. Being volatile, a write made on another thread is seen by the UI thread that reads
     * it.
     */
    volatile String lastHtml;
    /**
     * The item whose info was requested. It is set on tap, cleared when info arrives, the lookup
     * is cancelled or the asset fails to open, and saved as a parcelable so a restart knows a
     * lookup was pending.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, whichever of the three task types it is, kept so the progress dialog's
     * cancel and onDestroy can cancel it.
     */
    private InfoTask infoTask;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; dialog updates for lookups are run through it.
     */
    private final Handler handler;

    public Audio542393() {
        this.showingTrackInfo = false;
        this.handler = new Handler();
    }

    /**
     * Asks the manager service to load the playlist from the JSON file, with maxAge sent as the
     * MAX_AGE_MILLISECS extra; the outcome comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.action.LOAD", null, this, Audio542393_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542393_playlist.json");
        loadPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadPlaylistIntent);
    }

    /**
     * The lookup state is cleared at once on the calling thread, and the dialog work is posted to
     * the handler so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next tap builds the progress dialog
                    // anew through onCreateDialog.
                    Audio542393.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // The empty marker is compared by reference, so only the instance returned by
                    // TrackMetadata.empty() counts as no data.
                    if(result != null && result != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio One" with song "Song A" gives "Radio One",
                        // two line separators, then "Song A"; an empty song title leaves just
                        // "Radio One".
                        Audio542393.this.trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + separator + separator + result.getSongTitle() : item.title;
                        // Five lines joined by the line separator, with none after the last:
                        // online or offline (any nonzero status counts as online), current with
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = new StringBuilder()
                                .append(Audio542393.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(Audio542393.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(separator)
                                .append(Audio542393.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(separator)
                                .append(Audio542393.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(separator)
                                .append(Audio542393.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    } else {
                        // Without usable metadata the title is the item's alone and the stream
                        // section stays empty.
                        Audio542393.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio542393.this.trackInfoShoutcast = shoutcast;
                    // This path has no artist, album or year, so those sections are hidden rather
                    // than left from an earlier track.
                    Audio542393.this.trackInfoArtist = "";
                    Audio542393.this.trackInfoAlbum = "";
                    Audio542393.this.trackInfoYear = "";
                    Audio542393.this.trackInfoDescription = item.description;
                    // New info opens scrolled to the top, not at a position saved for an earlier
                    // track.
                    Audio542393.this.trackInfoScrollY = 0;
                    // Set before showDialog, since onPrepareDialog fills the info view only when
                    // this flag is true.
                    Audio542393.this.showingTrackInfo = true;
                    Audio542393.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    Audio542393.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The lookup has ended, so it is no longer kept for cancelling.
     */
    void hideTrackInfoViews() {
        this.infoTask = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void showTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track no longer waits for its info.
     */
    void resetTrackInfoViews() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Example: with lastHtml null any non-null uri counts as new. A null uri never does, and
     * neither does one equal to lastHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Negative positions are ignored, since -1 is RecyclerView's no-position value. A tap shows the
     * row's track info, as the Track info entry of its context menu does.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                // onPrepareDialog for the progress dialog reads the item from this field to start
                // the lookup, so it must be set before showDialog.
                this.pendingTrackInfoItem = item;
                this.showDialog(GET_TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Adds group 6 (track info) only when the row has an item. The item id is the row position,
     * which onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid row with no item gets the generic title and no entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio542393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Menu item ids are track positions and group ids are actions. Group 6 shows info. Id -1 is not
     * a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if(which == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch(groupId) {
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    // The track info entry opens what a tap on the row opens.
                    this.onItemClick(which);
                    break;
            }

            // Only group 6 reaches this point, so it is reported as handled.
            return true;
        }
    }

    /**
     * Launch order: list view created, saved dialog state restored. The playlist then comes from
     * the manager: a load already running, or the saved JSON file, or, when that can't be loaded,
     * expanded from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart, which follows, registers the receiver with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio542393_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // "service" here records that a track-info dialog or lookup was pending before the
        // restart.
        boolean service = false;
        // Restores the info dialog's text and state that onSaveInstanceState wrote under the same
        // keys.
        if(savedInstanceState != null) {
            service = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = service;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item also counts as pending for the maxAge choice below.
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                service = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // When the manager is already loading or expanding, no second load is started; its
        // broadcast reaches the receiver registered in onStart.
        boolean loading = Audio542393_PlaylistManager.isLoadingOrExpanding(this);
        long maxAge;
        if(!loading) {
            if(!this.showingTrackInfo && !service) {
                // 86400000 ms is 24 hours, the age used on a plain start. With info showing or
                // pending before a restart, the age is 0.
                maxAge = 86400000L;
            } else {
                maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
        }

        // The content ad goes into the layout's contentAdLayout slot, which onDelayedAdLoad fills
        // again later.
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                retval = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so state saved after closing records
                        // no info as showing.
                        Audio542393.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio542393.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Only a running lookup is cancelled. Cancelling also drops the pending item, and
                // the dialog is removed so the next tap creates a fresh one.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio542393.this.infoTask != null) {
                            Audio542393.this.infoTask.cancel(true);
                            Audio542393.this.infoTask = null;
                            Audio542393.this.pendingTrackInfoItem = null;
                            Audio542393.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }

                    }
                });
                retval = dialog1;
                break;
            default:
                retval = super.onCreateDialog(id);
        }

        return retval;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup before the activity is destroyed and forgets the pending item.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackInfoItem = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog calls this on every show, not only when the dialog is first created, so the
        // info sections and the lookup are refreshed each time.
        if(id == SHOW_TRACK_INFO_DIALOG) {
            // Skipped until the view exists and info is marked showing; otherwise the dialog keeps
            // what it last displayed.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView linkDesc = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(linkDesc != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        linkDesc.setText(this.trackInfoTitle);
                    } else {
                        linkDesc.setText(R.string.track_has_no_title);
                    }
                }

                // Each section is a heading, a divider line and a text view. They are shown
                // together when the section's string is non-empty and all set to GONE otherwise,
                // and a view missing from the layout is skipped.
                View link = this.trackInfoView.findViewById(R.id.artist_heading);
                View linkDesc1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoArtist);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.album_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.album_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoAlbum);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.year_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.year_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoYear);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section holds the multi-line stream status built in showTrackInfo.
                link = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoShoutcast);
                        linkDesc2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }

                link = this.trackInfoView.findViewById(R.id.description_heading);
                linkDesc1 = this.trackInfoView.findViewById(R.id.description_line);
                linkDesc2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(link != null) {
                        link.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.VISIBLE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setText(this.trackInfoDescription);
                        linkDesc2.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when there is description text.
                        // Posting waits until the new text is laid out, since ScrollView clamps
                        // scrollTo to the current content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio542393.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(link != null) {
                        link.setVisibility(View.GONE);
                    }

                    if(linkDesc1 != null) {
                        linkDesc1.setVisibility(View.GONE);
                    }

                    if(linkDesc2 != null) {
                        linkDesc2.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GET_TRACK_INFO_DIALOG) {
            // Each show of the progress dialog starts one lookup for this item, chosen by the
            // track's kind.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                // Live streams fetch metadata from their uri through MetadataTask, with a download
                // listener bound to this item.
                if(item.type.isLiveStream()) {
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio542393DownloadListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A uri equal to lastHtml skips the fetch, and showTrackInfo then shows the
                    // title and description alone, with every other section hidden.
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoCallback callbacks2 = new Audio542393TrackInfoCallback(this, item);
                // Bundled tracks are read from the app's assets as a file descriptor; other tracks
                // go to StreamInfoTask with their uri.
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks2);
                    this.infoTask = assetTask;

                    try {
                        String templateString = item.uri;
                        // Falls back to the manager's current playlist when this activity has not
                        // received one yet.
                        Playlist currentPlaylist = this.playlist != null ? this.playlist : Audio542393_PlaylistManager.getCurrentPlaylist();
                        String htmlInfoUri = currentPlaylist != null ? currentPlaylist.folder : null;
                        String renderedTemplate;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3" unchanged.
                        if(htmlInfoUri != null && !"".equals(htmlInfoUri)) {
                            renderedTemplate = htmlInfoUri + "/" + templateString;
                        } else {
                            renderedTemplate = templateString;
                        }

                        // openFd throws IOException when the asset can't be opened as a
                        // descriptor, for example when it is missing or stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(renderedTemplate)});
                        return;
                    } catch (IOException e) {
                        // On failure the lookup state is cleared before
                        // Audio542393ShowInfoRunnable is posted for the item, so nothing is left
                        // marked pending.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio542393ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(callbacks2);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // Reached only with no pending item. No lookup starts, and
            // Audio542393ErrorToastRunnable is posted instead.
            if(this.handler != null) {
                this.handler.post(new Audio542393ErrorToastRunnable(this));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending, and on restore its absence reads as
        // null.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        // Written under the same key that onCreate reads back into lastHtml.
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // The info strings are saved even when the dialog is closed, so onCreate restores them
        // either way.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only when the field is null, and onStop unregisters it and
        // nulls the field. A start without a matching stop therefore never registers it twice.
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio542393.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // A result that arrived while stopped is picked up here.
        if(!Audio542393_PlaylistManager.isLoadingOrExpanding(this)) {
            Playlist current = Audio542393_PlaylistManager.getCurrentPlaylist();
            if(current != null) {
                this.playlist = current;
                this.refreshList();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering and nulling together let the next onStart register afresh. Broadcasts sent
        // while stopped are missed, and onStart's check of the current playlist makes up for them.
        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio542393_PlaylistManager.class);
        // The playlist built from the asset path with the AUTOMATIC source is made current before
        // the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio542393/playlist_972270_855081_542393";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = this.getClass().getName();
        Audio542393_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays supply the files, titles, descriptions and track types for the
        // service to expand.
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542393_track_files);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542393_track_titles);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542393_track_descriptions);
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542393_track_types);
        // Saved to the same JSON file that loadPlaylist reads, so a later load can find the
        // expanded playlist.
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542393_playlist.json");
        expandPlaylistIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio542393));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED are handled alike: the manager's current playlist replaces this
            // one and the list is refreshed, while a null playlist leaves the list as it was.
            String action = intent.getAction();
            Playlist playlist;
            if("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlist = Audio542393_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio542393.this.playlist = playlist;
                    Audio542393.this.refreshList();
                }
            } else if("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Audio542393.this.expandPlaylist();
            } else if("com.belrato.dangduttopreggaeskaoffline.Audio542393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlist = Audio542393_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio542393.this.playlist = playlist;
                    Audio542393.this.refreshList();
                }
            }
        }
    }
}
