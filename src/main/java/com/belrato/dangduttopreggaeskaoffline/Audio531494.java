/*
 * Shows an audio playlist in a RecyclerView and opens a track info dialog for a tapped row. The
 * playlist comes from the Audio531494_PlaylistManager service: onCreate asks it to load a saved
 * file, a not-loaded broadcast triggers an expansion from resource arrays, and loaded or expanded
 * broadcasts hand the current playlist to refreshList. A tap stores the item in pendingInfoItem
 * and shows progress dialog 3, whose onPrepareDialog starts a lookup task chosen by track type.
 * That task's callbacks fill the trackInfo fields and show dialog 2, which onPrepareDialog
 * renders. The fields, the pending item and lastBadHtml survive recreation through the saved
 * bundle.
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

public class Audio531494 extends AndromoActivity
        implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Uses the app's R.array.activity_000_classes list to decide whether the
    // parent activity is reachable.
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // *********************************************************************
    // Fields
    // *********************************************************************

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister playlistReceiver,
     * so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated anew each time dialog 2 is created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog is showing,
     * reapplied by a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The texts read by onPrepareDialog for dialog 2. A null or empty value hides that field along
     * with its heading and rule, except the title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the lookup ends or is cancelled. When saved non-null, a
     * recreated activity loads the playlist with no age limit.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel handler and onDestroy can
     * stop it.
     */
    InfoTask infoTask;
    /**
     * A uri that isNewHtml rejects for live streams. It is volatile so that writes from any thread
     * are visible on the UI thread, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while dialog 2 should show track info. OK and cancel on that dialog clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Created while the activity's fields are initialised on the UI thread, so every runnable
     * posted to it runs on that thread.
     */
    private final Handler handler = new Handler();

    // *********************************************************************
    // Lifecycle Events
    // *********************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531494_activity_title);

        // List view setup.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;

        // State is restored before the playlist is loaded, because the age limit below depends on
        // showingTrackInfo and pendingInfoItem.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Present only if a lookup was running at save time. Otherwise getParcelable returns
            // null and getTrackInfo stays false.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // A load is requested only when the manager is idle. An ongoing load or expansion reports
        // back through the broadcasts registered in onStart.
        if ( !Audio531494_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // Load the saved playlist, accepting one up to a day old unless
            // track info is being shown or fetched.

            long minAge = showingTrackInfo || getTrackInfo ?
                0L : 86400000L;

            loadPlaylist( minAge );
        }

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register for local broadcasts from the playlist manager.

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver( playlistReceiver,
                    filter );
            }
        }

        // A result that arrived while stopped is picked up here.
        if ( !Audio531494_PlaylistManager.isLoadingOrExpanding( this ) ) {
            final Playlist current = Audio531494_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the list as it was.
            if ( current != null ) {
                playlist = current;
                refreshList();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );

        // Written only while a lookup is running, and onCreate treats a missing key as no lookup.
        if ( pendingInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        // Every key written here must match the key onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;

        // The offset is read from the live view only while the info dialog is showing. Otherwise
        // no key is written and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null &&
            (scrollView = trackInfoView.findViewById( R.id.scrollview )) != null ) {

            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            // Cleared so that the next onStart registers a fresh receiver.
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task stops work whose result
        // could no longer be shown.
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }

        // Any saved state was already written by onSaveInstanceState, so clearing the item here
        // does not change it.
        pendingInfoItem = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            // The view is built once per dialog instance, and onPrepareDialog fills it again on
            // each show.
            case 2:
                // Track info dialog.

                trackInfoView = LayoutInflater.from( this ).inflate(
                    R.layout.audio_track_info, null );

                return new android.support.v7.app.AlertDialog.Builder( this )
                    .setCancelable( true )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialog, int which ) {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not treat the dialog as still showing.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            // The lookup itself starts in onPrepareDialog, which runs on every showDialog(3).
            case 3: {
                // Progress dialog shown while track info is retrieved.

                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage(
                    getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog ) {
                            // Cancelling stops the task and drops the item, and removeDialog makes
                            // the next showDialog(3) build a fresh dialog. If no task is running,
                            // the dialog is only cancelled.
                            if ( infoTask != null ) {
                                infoTask.cancel( true );
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog( 3 );
                            }
                        }
                    }
                );

                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this,
            (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        // The view is filled only while showingTrackInfo is set. Showing dialog 2 without setting
        // the flag first leaves it empty or with earlier values.
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {

                // TITLE FIELD

                TextView textView;

                if ( (textView = (TextView)( trackInfoView.findViewById(
                        R.id.title_text ) ) ) != null
                    ) {
                    String title = trackInfoTitle;

                    // For example, a null or empty title becomes the track_has_no_title string, so
                    // the title line is not left blank.
                    if ( title == null || title.length() == 0 ) {
                        title = getString( R.string.track_has_no_title );
                    }

                    textView.setText( title );
                }

                // ARTIST FIELD
                //
                // Hide the heading view in addition to the content view if
                // empty or missing.

                View heading = trackInfoView.findViewById(
                    R.id.artist_heading );
                View rule = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.artist_text ) );

                // The same pattern repeats for album, year, shoutcast and description. A non-empty
                // value shows the text, heading and rule, while null or empty hides all three with
                // GONE so no gap is left.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // ALBUM FIELD

                heading = trackInfoView.findViewById( R.id.album_heading );
                rule = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.album_text ) );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // YEAR FIELD

                heading = trackInfoView.findViewById( R.id.year_heading );
                rule = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.year_text ) );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // SHOUTCAST FIELD

                heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading );
                rule = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.shoutcast_text ) );

                if ( trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0 ) {

                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                // DESCRIPTION FIELD

                heading = trackInfoView.findViewById(
                    R.id.description_heading );
                rule = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)( trackInfoView.findViewById(
                    R.id.description_text ) );

                if ( trackInfoDescription != null &&
                    trackInfoDescription.length() > 0 ) {

                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.VISIBLE );
                    }

                    // The saved scroll offset is reapplied only on this path, that is, when a
                    // description is shown.
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position.

                        final ScrollView scrollView = (ScrollView)( trackInfoView.findViewById(
                            R.id.scrollview ) );

                        // Posted so that scrollTo runs on a later pass of the UI loop, after the
                        // new text has been laid out. trackInfoScrollY is 0 for fresh info and the
                        // saved offset after recreation.
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }

                    if ( rule != null ) {
                        rule.setVisibility( View.GONE );
                    }

                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == 3 ) {
            AudioItem item = pendingInfoItem;

            // A null item skips every lookup and falls through to the error toast at the end.
            if ( item != null ) {
                // Three lookup routes: live streams query the stream server through MetadataTask,
                // assets read the file through AssetMetadataTask, and any other item goes to
                // StreamInfoTask with its uri.
                if ( item.type.isLiveStream() ) {
                    // Live streams: query the stream server, unless the last
                    // query for this address failed.

                    if ( isNewHtml( item.uri ) ) {
                        pendingInfoItem = item;

                        Audio531494DownloadListener callbacks =
                            new Audio531494DownloadListener( this, item );
                        MetadataTask task =
                            new MetadataTask( callbacks );

                        // Stored before execute so that the progress dialog's cancel handler can
                        // stop it.
                        infoTask = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }

                    showTrackInfo( item, TrackMetadata.empty() );
                    return;
                }

                pendingInfoItem = item;

                Audio531494TrackInfoCallback assetCallbacks =
                    new Audio531494TrackInfoCallback( this, item );

                if ( item.isAsset() ) {
                    AssetMetadataTask task =
                        new AssetMetadataTask( assetCallbacks );
                    infoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3". A null
                        // or empty folder, or no playlist yet, leaves the uri unchanged.
                        String path = folder != null && !"".equals( folder ) ?
                            folder + "/" + uri : uri;

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor. The catch then clears the lookup state, so neither
                        // cancel nor save sees a running lookup.
                        task.execute( new AssetFileDescriptor[] {
                            getAssets().openFd( path ) } );
                    }
                    catch ( IOException e ) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingInfoItem = null;

                        if ( handler != null ) {
                            // Posted, like the toast below, so that the fallback runs after this
                            // prepare call returns.
                            handler.post( new Audio531494ShowInfoRunnable( this, item ) );
                        }
                    }

                    return;
                }

                // Reached for an item that is neither a live stream nor an asset. It reports
                // through the same callback object as the asset route.
                StreamInfoTask task =
                    new StreamInfoTask( assetCallbacks );
                infoTask = task;
                task.execute( new String[] { item.uri } );
                return;
            }

            // Dialog 3 was shown with no item to look up. Removing it, with a message, is posted so
            // that it happens after this prepare call returns.
            if ( handler != null ) {
                handler.post( new Audio531494ErrorToastRunnable( this ) );
            }
        }
    }

    // Fills the track info fields from the item and the stream server result.
    private void fillTrackInfo( AudioItem item, TrackMetadata result ) {
        String shoutcast;

        // Compared by reference with TrackMetadata.empty(), so only that exact object or null
        // counts as no result.
        if ( result != null && result != TrackMetadata.empty() ) {
            String eol = System.getProperty( "line.separator" );

            String titleInfo = result.getSongTitle();
            // For example, item title "Song" with song title "Live" becomes "Song", a blank line,
            // then "Live". An empty song title leaves just the item title.
            trackInfoTitle = titleInfo.length() > 0 ?
                item.title + eol + eol + titleInfo :
                item.title;

            // Five lines, each formatted from a string resource: online when status is nonzero and
            // offline when it is 0, then current and unique listeners, peak, maximum and bitrate.
            shoutcast =
                getString( result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline ) + eol +
                getString( R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners ) + eol +
                getString( R.string.metadata_peak_listeners,
                    result.peakListeners ) + eol +
                getString( R.string.metadata_max_listeners,
                    result.maxListeners ) + eol +
                getString( R.string.metadata_bitrate, result.bitrate );
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Live-stream results fill no artist, album or year, so these are cleared to keep values
        // from an earlier track out of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo( final AudioItem item, final TrackMetadata result ) {
        // Cleared at once on the calling thread, so a cancel or save in the meantime sees no
        // running lookup. The dialog work itself is posted.
        infoTask = null;

        pendingInfoItem = null;

        if ( handler != null ) {

            // Swap the progress dialog for the info dialog on the UI thread.

            handler.post( new Runnable() {
                @Override
                public final void run() {
                    // Order matters here. The progress dialog goes first, and the fields and
                    // showingTrackInfo are set before showDialog(2), because onPrepareDialog fills
                    // the view only from them and only while the flag is true.
                    removeDialog( 3 );

                    fillTrackInfo( item, result );

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Drops the finished lookup task, so nothing is left to cancel.
     */
    void hideTrackInfoProgress() {
        infoTask = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void showTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the looked-up item, so a recreated activity does not fetch it again.
     */
    void clearTrackInfoFields() {
        pendingInfoItem = null;
    }

    /**
     * With lastBadHtml equal to the item's uri, this returns false and the live lookup is skipped.
     * A null uri also gives false, while a null lastBadHtml lets any non-null uri through.
     */
    private boolean isNewHtml( String content ) {
        return content != null && !content.equals( lastBadHtml );
    }

    // *************************************************************************
    // Internal Classes
    // *************************************************************************

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Each action compared here must match the filter built in onStart, and an action
            // matching none of them is ignored.
            String action = intent.getAction();

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( action ) ) {

                final Playlist newPlaylist =
                    Audio531494_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the shown list as it was.
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    refreshList();
                }

                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) ) {
                // No saved playlist was loaded, so the tracks are rebuilt from resources. The
                // EXPANDED branch below handles that broadcast when it arrives.
                expandPlaylist();
                return;
            }

            if ( "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) ) {

                final Playlist newPlaylist =
                    Audio531494_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    refreshList();
                }
            }
        }

    }

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0 ) {
            return;
        }

        // A tap opens the row's track info.
        if ( playlist != null ) {
            final AudioItem audioItem =
                playlist.getItem( position );

            if ( audioItem != null ) {
                // Must be set before showDialog(3), because onPrepareDialog for dialog 3 reads it
                // to choose and start the lookup.
                pendingInfoItem = audioItem;
                showDialog( 3 );
            }
        }
    }

    // Context menu group: 6 track info.

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // The position becomes the menu item id in group 6, which onContextItemSelected maps back
        // to a row. An invalid position adds neither an entry nor a header.
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            final AudioItem item = playlist.getItem( position );

            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0,
                        R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();

        // An id of -1 is handed to the superclass instead of being treated as a row.
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        switch ( item.getGroupId() ) {
            case 6:
                // The track info entry opens what a tap on the row opens.
                onItemClick( position );

                return true;

            default:
                return super.onContextItemSelected( item );
        }
    }

    // *************************************************************************
    // Internal Methods
    // *************************************************************************

    private void loadPlaylist( long maxAge ) {
        // Starts the manager service's load action for the saved playlist file. The receiver
        // registered in onStart handles the LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent(
            "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.action.LOAD", null, this,
            Audio531494_PlaylistManager.class );

        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531494_playlist.json" );
        // The age limit for the saved file, in milliseconds. 0 accepts a file of any age.
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.belrato.dangduttopreggaeskaoffline.Audio531494.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio531494_PlaylistManager.class );

        // The placeholder carries the playlist's path, source and owner. The tracks are expanded
        // from the resource arrays passed as extras.
        final Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander( this );
        expander.path = "Audio531494/playlist_972270_855081_531494";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = this.getClass().getName();

        // The placeholder becomes the current playlist before the service starts, so
        // getCurrentPlaylist returns it until something replaces it.
        Audio531494_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio531494_track_files );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio531494_track_titles );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio531494_track_descriptions );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio531494_track_types );
        // This is the same FILENAME value that loadPlaylist sends, so the save flag below applies
        // to the file a later load names.
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio531494_playlist.json" );
        intent.putExtra( "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true );

        startService( intent );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio531494_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void refreshList() {
        // Called from onStart and from broadcasts, and it returns early if no recycler view was
        // found.
        if (recyclerView == null) {
            return;
        }

        // The adapter is built once, with this activity as its click and context menu listener.
        // Later calls only pass the new playlist to it.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter(
                Audio531494.this, this, this,
                playlist, R.layout.audio_list_row_audio531494 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }
    }

}
