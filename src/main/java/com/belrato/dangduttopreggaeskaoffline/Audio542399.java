/*
 * Shows a playlist of tracks in a RecyclerView and opens a track info dialog for a chosen row. The
 * playlist comes from the PlaylistManager service: onCreate asks it to load a saved file. Local
 * broadcasts, received only between onStart and onStop, either hand over the loaded or expanded
 * playlist or, when nothing loaded, trigger expandPlaylist. A tap or the context menu entry sets
 * pendingItem and shows progress dialog 3, whose onPrepareDialog starts one of three lookup tasks;
 * results fill the info fields and show dialog 2. Lookup and dialog state is saved and restored
 * across recreation.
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

public class Audio542399 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Inner, not static, because it writes the activity's playlist field and calls its methods.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A null current playlist leaves whatever list is already shown unchanged.
				Playlist loadedPlaylist = PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					refreshPlaylistView();
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the list is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist expandedPlaylist = PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					refreshPlaylistView();
				}
			}
		}
	}

	// Playlist.
	private Playlist playlist;

	// RecyclerViews
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// BroadcastReceiver for receiving playlist manager intents.
	private PlaylistManagerReceiver playlistReceiver;

	// LocalBroadcastManager instance for de/reg broadcast receivers.
	private LocalBroadcastManager localBroadcastManager;

	// Handler for using runnables.
	private final Handler handler = new Handler();

	// Last stream for which the track info lookup failed.
	volatile String lastTrackUrl;

	/**
	 * maxAge is in milliseconds. onCreate passes 86400000, which is 24 × 60 × 60 × 1000, one day,
	 * and 0 while track info state is being restored.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		// The request is asynchronous; its outcome arrives only through the broadcasts handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.action.LOAD", null, this, PlaylistManager.class);
		// Must match the file name in expandPlaylist, which saves there after expanding, so later
		// loads read the expanded list.
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542399_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/****************************************************************************************************************************
	 * Track Info Dialog
	 ***************************************************************************************************************************/
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is read from the live view in onSaveInstanceState,
	 * restored in onCreate, applied by onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 should be visible and cleared by its OK button or cancel.
	 * onPrepareDialog fills nothing while it is false, and a restored true makes onCreate load
	 * with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for dialog 2. A null or empty value hides its whole section, except the title, which
	 * falls back to track_has_no_title.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose info is being looked up. It must be set before showDialog(3), because
	 * onPrepareDialog reads it there. It is cleared on success, on cancel, on an asset open
	 * failure and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup in progress. The progress dialog's cancel listener acts only while this is non-null.
	 */
	InfoTask infoTask;

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastInfo = "";
		// The check against empty() compares references.
		if (metadata == null || metadata == TrackMetadata.empty())
		{
			infoTitle = item.title;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio A" and song title "Tune" give "Radio A", two line
			// separators, then "Tune"; an empty song title leaves just "Radio A".
			infoTitle = item.title;
			if (metadata.getSongTitle().length() > 0)
				infoTitle = infoTitle + lineSeparator + lineSeparator + metadata.getSongTitle();
			// A non-zero status is shown as online.
			shoutcastInfo += getString((metadata.status != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) +
					lineSeparator;
			// The current-listeners string takes two arguments, current then unique listeners.
			shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
			shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
			// The bitrate line ends without a separator, so the stream text has no trailing blank
			// line.
			shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		infoShoutcast = shoutcastInfo;
		// Stream metadata carries no artist, album or year, so those sections are hidden.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Entry for a stream metadata result.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Cleared at once, not in the posted runnable, so a cancel of the progress dialog in
		// between does nothing.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The handler was created with the activity, so the dialog work runs on the activity's
			// thread whatever thread calls this.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed first, so the next showDialog(3) creates it
					// afresh.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Marks the lookup as finished, so cancelling the progress dialog later does nothing.
	 */
	void setTrackInfoTitle()
	{
		infoTask = null;
	}

	/**
	 * Puts the info dialog's scroll back to the top for the newly filled fields.
	 */
	void setTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the item whose info was being looked up.
	 */
	void clearDialogWidgetReferences()
	{
		pendingItem = null;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio542399_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every showing of a dialog, not just the first, so each showing is refilled
		// from the current fields.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// trackInfoView is the view inflated for dialog 2 in onCreateDialog.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown or hidden together; for
				// example, an empty infoArtist hides all three artist views.
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only in this branch, so it is
						// restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Posted so the scroll happens after the view has laid out the
									// new text; trackInfoScrollY is read when the runnable runs.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				break;
			}

			case 3:
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream is queried only if its uri differs from lastTrackUrl; otherwise
					// its info is shown at once with empty metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							// The listener is handed the activity and the item, so the result can
							// be matched to this row.
							MetadataTask task = new MetadataTask(new Audio542399DownloadListener(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{
						pendingItem = item;
						// One callback serves both the asset and the stream lookup.
						TrackInfoCallback callback = new Audio542399TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(callback);
							infoTask = task;
							try
							{
								String audioFilePath = item.uri;
								// The asset path is the playlist folder plus the item uri. For
								// example, folder "music" and uri "a.mp3" give "music/a.mp3", and
								// a null or empty folder uses the uri as is. The activity's
								// playlist is preferred over the manager's current one.
								Playlist current = (playlist != null) ? playlist : PlaylistManager.getCurrentPlaylist();
								String folder = (current != null) ? current.folder : null;
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + audioFilePath : audioFilePath;
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, which leads to the catch below.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								// The lookup state is cleared before the fallback is posted, so
								// neither the cancel listener nor a state save sees a lookup that
								// never started.
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio542399ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// An item that is neither a live stream nor an asset is looked up by
							// its uri.
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for instance after a restore in which the lookup had
					// finished, the progress dialog is dropped and the failure reported.
					if (handler != null)
						handler.post(new Audio542399ErrorToastRunnable(this));
				}
				break;
			}
		}
	}

	/****************************************************************************************************************************
	 * LIFECYCLE
	 ***************************************************************************************************************************/
	@Override
	protected void onStart()
	{
		super.onStart();

		// The receiver is registered here and unregistered in onStop; a null field means not
		// registered.
		if (playlistReceiver == null)
		{
			String actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter intentFilter = new IntentFilter(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			intentFilter.addAction(actionStr);
			actionStr = "com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intentFilter.addAction(actionStr);
			// The category is added to the filter as well as the three actions.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// A result that arrived while stopped is picked up here.
		if (!PlaylistManager.isLoadingOrExpanding(this))
		{
			// A null current playlist keeps the list as it is.
			Playlist current = PlaylistManager.getCurrentPlaylist();
			if (current != null)
			{
				playlist = current;
				refreshPlaylistView();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Called before onDestroy, so pendingItem is still set here when a lookup is running.
		super.onSaveInstanceState(state);
		// Stored only when set, so a restored getParcelable returns null when no lookup was
		// running.
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		// The key must match the one read in onCreate.
		state.putString("LastBad7Html", lastTrackUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The offset is taken from the live view, so recreation keeps the reader's
				// position; it is read only when the dialog is showing.
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", infoTitle);
		state.putString("TrackInfoAlbum", infoAlbum);
		state.putString("TrackInfoArtist", infoArtist);
		state.putString("TrackInfoYear", infoYear);
		state.putString("TrackInfoShoutcast", infoShoutcast);
		state.putString("TrackInfoDescription", infoDescription);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart, which always follows onCreate, registers the receiver
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542399_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean alreadyShowingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a lookup was running, which also makes the load below
			// use max age 0.
			if (pendingItem != null)
				alreadyShowingInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}
		// When the manager is already loading or expanding, no new request is made; the result
		// arrives as a broadcast.
		if (!PlaylistManager.isLoadingOrExpanding(this))
		{
			long maxAge = (showingTrackInfo || alreadyShowingInfo) ? 0L : 86400000L;
			startPlaylistLoad(maxAge);
		}

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The adapter is created once and then only given the new playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times: it implements both listener interfaces the
			// adapter reports taps and context menus to.
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio542399
			);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Setting the field to null lets onStart register again. Broadcasts sent while stopped are
		// missed, which onStart's current-playlist check makes up for.
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 3:
			{
				// Indeterminate, so it shows only that a lookup is running, not its progress.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling while no task runs, for example after a result already
						// cleared infoTask, leaves the state alone.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// Removing the dialog makes the next showDialog(3) create it again, so
							// onPrepareDialog starts a new lookup.
							removeDialog(3);
						}
					}
				});
				return dlg;
			}

			case 2:
			{
				// This class never removes dialog 2, so it is created once per activity instance
				// and onPrepareDialog refills this same view each time.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a later save records the
								// dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			// The task is cancelled so it does not keep running for a destroyed activity.
			infoTask.cancel(true);
			infoTask = null;
		}
		// Cleared only here, after onSaveInstanceState has already stored it for a recreated
		// activity.
		pendingItem = null;

		super.onDestroy();
	}

	/**
	 * The placeholder built here carries the id and owner to the manager through the static
	 * setter. The manager rebuilds the tracks from the resource arrays and saves.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager service to expand the playlist and save it afterwards.
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542399.PlaylistManager.action.EXPAND", null, getApplicationContext(), PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio542399/playlist_972270_855081_542399";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager is given resource ids, not the arrays themselves, for files, titles,
		// descriptions and track types.
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542399_track_files);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542399_track_titles);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542399_track_descriptions);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542399_track_types);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542399_playlist.json");
		// Saving after expanding writes the same file startPlaylistLoad reads, so later starts
		// load it directly.
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, which does not refer to a row, is ignored.
		if (position < 0)
			return;

		// A tap opens the row's track info.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				// Set before showDialog(3), because onPrepareDialog for dialog 3 reads pendingItem
				// to choose and start the lookup.
				pendingItem = audioItem;
				showDialog(3);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so the menu item is left to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Group 6 is the group onCreateItemContextMenu adds its entry to, and the entry's item
			// id is the row position.
			case 6:
				// The track info entry opens what a tap on the row opens.
				onItemClick(itemId);
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The entry is added only for valid positions, with the row position as its item id.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The item id is the row position, which onContextItemSelected passes to
				// onItemClick.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	}

	/**
	 * Null never counts as new. Any other value differs from lastTrackUrl unless it equals it,
	 * including when lastTrackUrl is null.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;
		// For example, with lastTrackUrl "u1", "u1" gives false and "u2" gives true.
		if (html != null)
		{
			if (!html.equals(lastTrackUrl))
				result = true;
		}
		return result;
	}
}
