package com.belrato.dangduttopreggaeskaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * This activity shows a playlist and allows the user to play and manipulate it.
 */
public class Audio542401 extends AndromoActivity 
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{

	/**
	 * Whether debugging is enabled.
	 */
	private static boolean debugEnabled = true;
	
	/**
	 * An object to determine whether the parent activity is reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Returns whether the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns whether the toolbar is shown.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns the class name to use as a base for analytics categories.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns the activity title to use as an event label for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542401_activity_title);
	}

	/**
	 * Returns the analytics event name of this activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns whether this activity is a detail page whose parent should not be offered
	 * to the user for jumping back in hierarchy.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns the names of the parent classes that launch this activity for use in Up navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether to allow setting of the window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * ID of the current theme.
	 */
	int appNameResId = -1;

	/**
	 * Request code of an operation being delayed until the user approves permissions.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Track index of the sound setting being delayed until the user approves permissions.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The type of player to use, either that defined in the preferences or streaming.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Handles extracting and displaying playlist data.
	 */
	private Playlist playlist;

	/**
	 * The toast object that is always reused when showing toasts.
	 */
	private Toast toast = null;

	/**
	 * The color to use for active controls.
	 */
	private int activeColor = 0xDFFFFFFF;
	
	/**
	 * The color to use for inactive controls.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * The color to use for the bar background.
	 */
	private int barColor;
	
	/**
	 * List of tracks in the playlist.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * The layout manager for the list
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Whether or not the audio service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Whether or not the audio service is started.
	 */
	private boolean serviceStarted = false;

	/**
	 * Whether setting ringtones is enabled.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * Whether or not setting notification sounds is enabled.
	 */
	private boolean notificationEnabled = true;

	/**
	 * Whether or not setting alarm sounds is enabled.
	 */
	private boolean alarmEnabled = true;

	/**
	 * Whether or not sharing is enabled.
	 */
	private boolean shareEnabled = true;

	/**
	 * Whether or not sharing via options menu is enabled.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Whether autoplay is pending, i.e. it should happen but has not started yet.
	 */
	private boolean autoPlayPending;

	/**
	 * Track to auto-play when the zero-based track index is valid.
	 * If a track is specified, overrides autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Whether a playlist can be downloaded.
	 */
	private boolean playlistExpandable;

	/**
	 * Whether the activity is retaining its instance across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the blinking time display is visible.
	 */
	private boolean blinkVisible = false;

	/**
	 * The SeekBar used to control the playback position.
	 */
	private SeekBar seekBar;

	/**
	 * The TextView containing the current position.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView containing the total duration.
	 */
	private TextView totalTimeView;

	/**
	 * The TextView containing the track title.
	 */
	private TextView titleView;

	/**
	 * The ImageButton showing the play button.
	 */
	private ImageButton playButton;

	/**
	 * The ImageButton showing the pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * Handler for scheduling activity operations on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The rotation value for this configuration.
	 */
	private int rotation = -1;

	/**
	 * The broadcast receiver for player status updates while this activity is active.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The text currently shown in the track title area.
	 */
	private String statusText;

	/**
	 * The broadcast receiver for setting ringtones.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The broadcast receiver for the playlist manager.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The broadcast manager used for sending and receiving object changes.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The refresh menu item.
	 */
	private MenuItem refreshItem;

	/**
	 * Whether to show the refresh menu item spinning when it is created.
	 */
	private boolean progressRunning;

	/**
	 * Whether a refresh menu item is displayed.
	 */
	private boolean needRefresh;

	/**
	 * The task that loads track information for the info dialog.
	 */
	InfoTask loadTask;

	/**
	 * The title of the track being shown in the track info dialog.
	 */
	String trackInfoTitle;

	/**
	 * The album of the track being shown in the track info dialog.
	 */
	String trackInfoAlbum;

	/**
	 * The artist of the track being shown in the track info dialog.
	 */
	String trackInfoArtist;

	/**
	 * The year of the track being shown in the track info dialog.
	 */
	String trackInfoYear;

	/**
	 * The stream status and listener counts shown in the track info dialog.
	 */
	String trackInfoShoutcast;

	/**
	 * The description of the track being shown in the track info dialog.
	 */
	String trackInfoDescription;

	/**
	 * The audio item that is about to be shown in the track info.
	 */
	AudioItem pendingItem;

	/**
	 * The audio cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * The connection to the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		/**
		 * Called when the service connection is established.
		 *
		 * @param className The name of the service.
		 * @param iBinder The binder for communicating with it.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The service reference may be empty, which is why everything below checks
			// audioService for null.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Display current playback position
			updatePlayerUi();

			if (audioService != null) {
				if (isPlaylistPlaying()) {
					// A service found paused on this playlist resumes the blinking time display.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			// Update the playlist from the service
			if (playlist != null && audioService != null) {
				// Get the playlist from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours. A non-empty one with
				// different content is left alone, so another playlist keeps playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Synchronize the playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Both lists have identical content
						playlist = servicePlaylist;
						// After adopting the service's object, the list, current index and shuffle
						// order are shared by both sides. Later changes to either are seen by the
						// other.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}

					}

				} else {
					// Transfer the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play the specified track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				// Check whether to auto-play automatically
				} else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Load saved shuffle and repeat modes
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		/**
		 * Called when the service is disconnected.
		 *
		 * @param classname The name of the service.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	/**
	 * The connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/**
		 * Called when the service connection is established.
		 *
		 * @param className The name of the service.
		 * @param iBinder The binder for communicating with it.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Set the audio cache files
			cacheService.switchFile("audio_cache.dat");
			cacheService.preload("Audio542401_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio542401.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			// A pending item cannot reach a disconnected service, so it is dropped.
			pendingCacheItem = null;
		}
	};

	/**
	 * Whether the audio cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * The item intended to be downloaded or cancelled when connected to the service.
	 */
	private PendingTask pendingCacheItem;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	/**
	 * Handler for blinking the song time display while playback is paused.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility. showTitleBlink stops the blinking and leaves the
				// time visible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	  	
	/**
	 * Runnable that updates the playback time indicator seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						// Update the seekbar position
						seekBar.setProgress(currentPosition);

						// Update the number in seconds
						setCurrentTimeText(TimeFormatter.format(currentPosition));

					} else {
						// -1 means no position. SeekBar clamps progress below its minimum to 0.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Check for another update later if the player is running
					if (audioService.isPlaying()) {
						// The runnable reschedules itself once per second only while playing.
						// After a pause or stop the chain ends, and updatePlayerUi starts it
						// again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Applies the new colors to the user interface.
	 */
	private void applyThemeColors(int newColor) {
		// Get the active color
		if(newColor == -1) {
			// -1 means "derive from the toolbar". Opaque white is also -1 (0xFFFFFFFF), so passing
			// that color takes this path too. Without a toolbar theme, activeColor keeps its
			// previous value, initially 0xDFFFFFFF.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			activeColor = newColor;
		}
		// tintColor starts equal to activeColor and is dimmed only when a toolbar theme exists.
		// The shuffle and repeat indicators use it for their off state; play controls and texts
		// always use activeColor.
		tintColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}
		ImageView imageView;

		// Tint the media buttons
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the text colors
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)  {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the indicator colors
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Builds a description of the track to share.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String postText = "";
		if (item != null) {
			final String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Get the artist, album and year
				final String trackAlbum = item.album;
				final String trackArtist = item.artist;
				final String trackYear = item.year;
				final boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				// The bracket lists album, artist and year in that order, comma separated,
				// skipping missing parts. Title "Song" with album "LP" and artist "Band" gives
				// "Song (LP, Band)"; with only the artist it gives "Song (Band)".
				final boolean hasArtistAlbum = hasTrackAlbum || hasTrackArtist || hasTrackYear;

				// Build sharing text for a title
				postText = trackTitle;

				// Build an artist-album section
				if(hasArtistAlbum) {
					postText += " (";

					// Display the album
					if(hasTrackAlbum) {
						postText += trackAlbum;

						// Display the artist
						if(hasTrackArtist) {
							postText += ", " + trackArtist;
						}

						// Display the year
						if(hasTrackYear) {
							postText += ", " + trackYear;
						}

					} else {
						// Display the artist
						if(hasTrackArtist) {
							postText += trackArtist;

							// Display the year
							if(hasTrackYear) {
								postText += ", " + trackYear;
							}

						} else {
							// Must have the year
							postText += trackYear;
						}
					}
					postText += ")";
				}

				// Add the location for shareable tracks
				if (item.hasShareableUri()) {
					if(postText.length() > 0) {
						postText += " ";
					}
					// A shareable location is appended after one space, outside the bracket.
					postText += item.uri;
				}

			} else {
				// The title is unknown, so use the location if available (may be a URL)
				final String identifier = item.uri;
				// Without a title the location alone is used. With neither, postText stays empty.
				if (identifier != null && identifier.length() > 0) {
					postText = item.uri;
				}
			}
		}

		// Build shareable text
		return postText.length() == 0 ? "" : getString(R.string.listening_to, postText);
	}

	/**
	 * Checks if permission to write to external storage is available.
	 * If not, shows a dialog explaining why the permission is needed and once the user approves,
	 * asks for the permission.
	 * If it is available, sets the track as the sound type matching the request code.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		// This method can be called using a previous request code as a way to try again,
		// so make sure all the pending data gets filled in before exiting.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Check if there is permission to write to external storage
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Show a dialog explaining why this permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display an explanation to the user asynchronously
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						/**
						 * Called when the user clicks on a button.
						 */
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// After the user approves permission, Android will call onRequestPermissionsResult
								ActivityCompat.requestPermissions(Audio542401.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel the action
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						/**
						 * Called when the user cancels the message.
						 */
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
				// Returning here defers the operation. It continues in onRequestPermissionsResult,
				// or is dropped when the dialog listeners reset the pending fields.
				return;

			} else {
				// Can request it directly without displaying an explanation
				// After the user approves permission, Android will call onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}

		// Permission is granted; set the sound for the request type
		switch (requestCode) {
		// Request codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
		// alarm. They must stay distinct from 50, which is used for the settings screen, and from
		// codes the parent class handles.
		case 1:
			setTrackAsSound(ringtoneType, RINGTONE_TYPE_RINGTONE);
			break;

		case 2:
			setTrackAsSound(ringtoneType, RINGTONE_TYPE_NOTIFICATION_SOUND);
			break;

		case 3:
			setTrackAsSound(ringtoneType, RINGTONE_TYPE_ALARM_SOUND);
			break;

		default:
			break;
		}

		// Clear the pending data
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Shows a dialog explaining why permission to write the system settings is needed
	 * and, once the user approves, opens the settings screen to grant it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		// This method can be called using a previous request code as a way to try again,
		// so make sure all the pending data gets filled in before exiting.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Display an explanation to the user asynchronously
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				/**
				 * Called when the user clicks on a button.
				 */
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The result is handled in onActivityResult
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrato.dangduttopreggaeskaoffline"));
						// 50 must match the check in onActivityResult. The outcome is read there
						// by re-checking canWriteSettings rather than from the result code.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel the action
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				/**
				 * Called when the user cancels the message.
				 */
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * Called when the user responds to the dialog asking for permissions.
	 * If permission was granted, continues with the operation that was pending.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If the request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
			}
			break;

		case 2:
			// If the request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION_SOUND);
			}
			break;

		case 3:
			// If the request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_ALARM_SOUND);
			}
			break;

		default:
			// Codes other than 1 to 3 belong to the parent class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear the pending operation
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Returns whether the app may write the system settings, which is needed to set ringtones.
	 */
	private boolean canWriteSettings() {
		// Below API 23, writing settings is granted at install and Settings.System.canWrite does
		// not exist. The version test must therefore stay first in the short-circuit.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Called when a child activity has finished.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write settings screen
		if(requestCode == 50) {
			if(canWriteSettings()) {
				// Both pending values survive only if the user confirmed. The dialog listeners
				// reset them to -1 on cancel. The storage permission step then runs the operation
				// itself.
				if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The ringtone type for ringtones.
	 */
	private final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;

	/**
	 * The ringtone type for notification sounds.
	 */
	private final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;

	/**
	 * The ringtone type for alarm sounds.
	 */
	private final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

	/**
	 * Returns the type of sound as a string based on the ringtone type.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int ringtoneTypeNameId;
		switch(ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			ringtoneTypeNameId = R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION_SOUND:
			ringtoneTypeNameId = R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM_SOUND:
			ringtoneTypeNameId = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types are accepted; every caller here passes one of
			// the RINGTONE_TYPE_ fields.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(ringtoneTypeNameId);
	}

	/**
	 * Sets the track at the given index as a sound based on the ringtone type.
	 */
	private void setTrackAsSound(int ringtoneIndex, int ringtoneType) {
		// Check if external storage is available
		if(!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Check whether a playlist has already been found
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Check that the index is in range
		AudioItem item = playlist.isValidIndex(ringtoneIndex) ? playlist.getItem(ringtoneIndex) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Exit if the track is a live stream
		if(item.type.isLiveStream()) {
			final String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		// Check if there is phone service if the Ringtone was selected
		if(!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Set the sound in the background
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService does the work. The item, playlist folder and type travel as extras.
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Broadcast receiver for getting updates to the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when a broadcast is received.
		 * @param context The context.
		 * @param intent The intent containing the broadcast information.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// If the playlist was loaded, then store it locally
			if ("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service was using this playlist before it was reloaded
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Reload the modes
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The playlist has been loaded, so store it
				final Playlist loadedPlaylist = Audio542401_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Call updatePlaylistFromService before refreshTrackList
					updatePlaylistFromService(playlist);

					// Refresh the track list
					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Update the saved file
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}

			// If the playlist was not found, expand it from sources
			} else if ("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// This fires when no saved playlist exists or it was older than the age passed to
				// loadPlaylist. The playlist is rebuilt from the resource arrays.
				expandPlaylist();

			// If the playlist was expanded, then store it locally
			} else if ("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service was using this playlist before it was rebuilt
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Reload the modes
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The playlist has been expanded, so store it
				final Playlist expandedPlaylist = Audio542401_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Call updatePlaylistFromService before refreshTrackList
					updatePlaylistFromService(playlist);

					// Refresh the track list
					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// There is no savePlaylist call here, because the expand intent already sets
					// SAVE_AFTER_EXPANDING.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Set the refresh icon to the default state
				hideRefreshAction();

			// No action is needed when the playlist was saved
			} else if ("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Load the reason
				final String statusDescription = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
				if (statusDescription != null) {
					// The STATUS extra must also name a PlaylistStatus constant exactly.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusDescription);
					switch (playlistStatus) {
					// If there was an error expanding, discard the refresh icon
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					// Ignore other errors
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for getting updates from the audio player.
	 * Events are ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when a broadcast is received.
		 * @param context The context.
		 * @param intent The intent containing the broadcast information.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every activity bound to the service receives these broadcasts. Only the one whose
			// playlist matches the service's content reacts.
			boolean isPlaying = isPlaylistPlaying();

			if (!isPlaying) {
				return;
			}

			if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
				// Update the indicators
				final String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
				final int type = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				// valueOf requires the STATE extra to be an exact PlaybackState name. A null or
				// unknown value throws.
				switch (AudioService.PlaybackState.valueOf(text)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// If stopped, reset the display
				case Stopped:
					if (seekBar == null) {
						// seekBar is nulled in onStop, so it is looked up again before resetting.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					showTitleBlink();
					// The title is cleared after a stop, but a no_track placeholder is kept rather
					// than blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					showTitleBlink();
					break;

				// If paused, set the play/pause buttons to Play state
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;

				default:
					break;
				}

				// Rows show the per-track play state, so every state change redraws the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the position of the seek bar
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. After a stop, other text is blanked.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Turn off text if something was in progress earlier but music has since stopped
						text = "";
					}
				}
				setTrackTitleText(text);

			// Track changes need no action here
			} else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
				// Get the error message that describes the problem
				final String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for setting ringtone updates while this activity is active.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when a broadcast is received.
		 * @param context The context.
		 * @param intent The intent containing the broadcast information.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for getting updates to the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when a broadcast is received; cache updates need no action here.
		 * @param context The context.
		 * @param intent The intent containing the broadcast information.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the icon showing whether shuffle is on or off.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		// Get the image view that contains the shuffle indicator
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorMask;
			switch (newMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorMask = tintColor;
				break;

			case SHUFFLE:
				colorMask = activeColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(colorMask, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the playlist's shuffle mode to the requested one.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
		// Send the mode change to the playlist, if it is loaded
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			// Only switching shuffle on reorders the list. Switching to SEQUENTIAL sets the mode
			// field alone.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Send the mode change to the service, if it is running
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Create a new shuffle order unless it is already shared with the local playlist
				if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the icons
		updateShuffleIcon(newMode);

		// Save it to the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, newMode.name());
				editor.commit();
			}
		}

		// Show the message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the icon showing whether repeat is on or off.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		// Get the image view that contains the repeat indicator
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorMask;
			switch (newMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorMask = tintColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorMask = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorMask = activeColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(colorMask, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the playlist's repeat mode to the requested one.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
		// Send the mode change to the service, if it is running
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// Send the mode change to the playlist, if it is loaded
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Update the icons
		updateRepeatIcon(newMode);

		// Save it to the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		// Show the message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a message, reusing the same toast object.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// One toast is reused, so quick successive messages replace each other instead of
				// queueing.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows or updates Play and Pause buttons.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Check that the correct playlist is playing
		boolean trackPlaying = isPlaying && isPlaylistPlaying();

		// Get the button shown when the player is paused
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Pause shows only when this playlist is the one playing; otherwise play stays
			// visible.
			if (trackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Get the button shown when the player is active
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (trackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shared preference key for shuffle mode.
	 */
	private final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Shared preference key for repeat mode.
	 */
	private final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Returns the shared preferences associated with this activity.
	 */
	private SharedPreferences getPrefs() {
		// This uses a fixed file name, separate from getPreferences(MODE_PRIVATE), which holds the
		// list position. Shuffle and repeat modes are therefore kept apart from list state.
		return getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved shuffle mode from the preferences, the playlist or the audio service.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Load the mode from the preferences
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode prefsMode = null;
		if (prefs != null) {
			final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String valueText = prefs.getString(PREF_SHUFFLE_MODE, defaultValue);
			// valueOf throws IllegalArgumentException for text that is not a ShuffleMode name and
			// never returns null, so the fallback below runs only when prefs is null. The key is
			// "PLAYLIST_MODE"; renaming it makes saved modes revert to SEQUENTIAL.
			prefsMode = Playlist.ShuffleMode.valueOf(valueText);
		}

		// Fall back to the playlist, the service or the default value
		if (prefsMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return prefsMode;
	}

	/**
	 * Returns the saved repeat mode from the preferences, the playlist or the audio service.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Load the mode from the preferences
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode prefsMode = null;
		if (prefs != null) {
			final String defaultValue = Playlist.RepeatMode.OFF.name();
			String valueText = prefs.getString(PREF_REPEAT_MODE, defaultValue);
			// The same rule applies to RepeatMode: valueOf never returns null, so the fallback
			// runs only without prefs. An unknown stored name throws.
			prefsMode = Playlist.RepeatMode.valueOf(valueText);
		}

		// Fall back to the playlist, the service or the default value
		if (prefsMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			prefsMode = Playlist.RepeatMode.OFF;
		}
		return prefsMode;
	}

	/**
	 * Saves the current list state to the preferences.
	 */
	private void saveListState() {
		// Ignore missing components
		if (layoutManager == null) {
			return;
		}

		// Get the first visible item in the list
		int lastTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) is returned when no row is entirely visible, for example in an empty
		// list. Storing 0 instead makes the restore scroll to the top.
		if (lastTopItem == -1) {
			lastTopItem = 0;
		}

		// Get a preferences object for storing this state
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Store the current list position
				editor.putInt("listIndex", lastTopItem);

				// Store the current player state and track index
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the audio service is using this activity's playlist.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			// Compare the playlist in the service with the one in memory
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Returns true if the device can make or receive calls, which implies it can set ringtones.
	 */
	private boolean hasPhoneService() {
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone service, so the ringtone option stays
        // available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the displayed track title.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Sets the displayed track time.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the displayed track length.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Stops the blinking of the time display and shows it.
	 */
	private void showTitleBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the "Refresh" action as a progress indicator.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			// The item already exists, so nothing needs replaying when the menu is created.
			progressRunning = false;

		// If the action was not created yet, show it as soon as it is created
		} else {
			// onCreateOptionsMenu calls showRefreshAction once the item exists.
			progressRunning = true;
		}
	}

	/**
	 * Hides the refresh progress indicator.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * Returns whether the stream location differs from the last one that had no usable metadata.
	 */
	private boolean isNewHtml(String html) {
		// null never counts as new, so a stream without a location is never fetched.
		if (html != null && !html.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * The location of the last stream that returned no usable metadata.
	 */
	volatile String lastHtml;

	/**
	 * Returns whether the given cached file exists.
	 */
	private boolean cacheFileExists(String fileName) {
		// This requires a bound cache service and a non-empty name. Otherwise it reports the file
		// as missing.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shows the tracks of the playlist, refreshing the list if it is already visible.
	 */
	private void refreshTrackList() {
		// Check if the list has been created yet
		if (recyclerView == null) {
			return;
		}

		// Create the adapter if it was not constructed yet
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio542401));

		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// This restores the row stored by saveListState.
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		// Check whether there is a pending track to play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Check whether the playlist is already being played
				boolean matchesService = playlist.isSameAs(audioService.getPlaylist());

				// Because && binds tighter than ||, this plays when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this same
				// playlist keeps its position.
				if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
					playTrack(autoPlayTrack);
				}

				// Clear the pending auto-playing track
				autoPlayTrack = -1;

			} else if (!autoPlayPending) {
				return;

			} else {
				// Check whether the playlist is already being played
				boolean matchesService = playlist.isSameAs(audioService.getPlaylist());

				// This is the same rule as the explicit-track branch, applied to the first track:
				// play if the service is stopped, or if it is paused on other content.
				if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
					playTrack(0);
				}
			}
			// This is reached from both branches above, so an explicit autoplay track also cancels
			// the generic autoplay, and neither can fire a second time.
			autoPlayPending = false;
		}
	}

	/**
	 * Ensures that the playlist reflects the state of the player service and hands it to the service.
	 */
	private void updatePlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Get the playlist currently used by the player
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();
				// isEqualTo is checked against the field playlist, which both callers set to
				// newPlaylist before calling. When the service holds different content, the return
				// below skips setPlaylist, so the other playlist keeps playing.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the track that the service is playing
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index may be -1 or out of step with the track it actually
					// plays. In that case the track is located in the new list by item first and
					// by location second.
					if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							serviceIndex = newPlaylist.indexOf(playingItem);
							if (serviceIndex == -1) {
								// Search using the location as a fall-back
								serviceIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// A track that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// Take over the player state of the service
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Update the playlist in the service
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Plays a new track.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			// The local cursor moves even without a bound service, so a later play click uses this
			// index.
			playlist.setCurrentIndex(index);
		}

		// Get the item to play, exiting if it is not loaded
		AudioItem selectedItem = null;
		// recyclerView is set in onCreate. The adapter decides whether the index exists, and an
		// unknown index ends the call here.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = ((PlaylistAdapter) adapter).getItem(index);
		}
		if (selectedItem == null) {
			return;
		}

		// Check for a running service
		if (audioService == null) {
			return;
		}

		// Send the playlist to the media player
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoStart(false);

		// Start the audio service
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
			
		startService(intent);

		// Setting this to null forces the title view to be looked up again on the next update.
		titleView = null;

		// Bind to the service if necessary, otherwise update the player display
		if (!serviceBound) {
			// The service is bound with the same play intent. onServiceConnected then refreshes
			// the display, and serviceStarted keeps onStart from binding a second time.
			serviceStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * Updates the seek bar, times, title and buttons to the state of the player.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing or the no_track placeholder is
					// shown, so an error message or restored text stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Keep the position updated while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only when this
				// playlist is playing; otherwise just the label moves.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				// Returning here skips the reset for playlists that are not playing.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Nothing of this playlist is playing
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			showTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the currently shown playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.SAVE", null, this, Audio542401_PlaylistManager.class);
		saveIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542401_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before
		// startService.
		Audio542401_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Loads the previously stored playlist.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.LOAD", null, this, Audio542401_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542401_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * Starts expanding the playlist.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542401_PlaylistManager.class);

		// Set up the playlist to expand
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio542401/playlist_972270_855081_542401";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The skeleton playlist carries path, modes and owner, while the track arrays travel as
		// extras below. It must also be set before startService.
		Audio542401_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542401_track_files);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542401_track_titles);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542401_track_descriptions);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542401_track_types);
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio542401_playlist.json");
		expandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expansion
		startService(expandIntent);
		showRefreshAction();
	}
	
	/**
	 * Called when the user clicks one of the player controls.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService == null) {
					return;
				}

				// Play the current item in the playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 is used when no playlist is loaded.
				intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventName = getAnalyticsEventName();
				String eventKey = getActivityTitleForAnalytics();
				
			} else if (viewId == R.id.pause) {
				if (audioService == null) {
					return;
				}

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (viewId == R.id.stop) {
				if (audioService == null) {
					return;
				}

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (viewId == R.id.prev) {
				// Go to the previous track if there is one
				if (isPlaylistPlaying()) {
					// When this playlist is not in the service, prev and next only move the local
					// cursor and redraw, without starting playback.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

			} else if (viewId == R.id.next) {
				// Advance to the next track if there is one
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// If shuffle is sequential, enable shuffle
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Any mode other than SEQUENTIAL counts as shuffle on, so the click turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					final String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);

				} else {
					// If shuffle was enabled, turn it off
					final String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}

			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					// The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Creates the context menu items for a track.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Get the item, use it for the title if possible
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id carries the action (6 for info, 1 to 4 for sounds and sharing) and
				// the item id carries the track position. onContextItemSelected reads both back,
				// so the values must match its cases.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only with phone service, matching the check in
			// setTrackAsSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Performs the action of the selected context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// Item ids are track positions, so -1 means no track.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				String fullText;
				switch (groupId) {
				// Set a ringtone
				case 1:
					if (ringtoneEnabled) {
						// Writing settings is required first. requestWriteSettingsPermission
						// returns through onActivityResult, which then asks for storage, and only
						// that step sets the sound.
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
							return true;
						}
						requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;

				// Set a notification sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
							return true;
						}
						requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;

				// Set an alarm sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
							return true;
						}
						requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;

				// Share the track
				case 4:
					if (shareEnabled) {
						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(itemId);
							if (selectedItem != null) {
								// Build sharing text
								fullText = buildNowPlayingText(selectedItem);
								if (fullText.length() == 0) {
									fullText = getString(R.string.listening_to, AppNameProvider.getAppName(this, this.appNameResId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				// Download the track and play it when ready
				case 11:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each download gets a fresh request code. PendingIntent.getService
							// with the same code, and an Intent that differs only in extras,
							// returns the existing PendingIntent, which would replay another
							// track's index and title.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = this.playlist;
							final String title = audioItem.title;

							// Create an intent to wake up AudioService and start playing the right track
							final Intent audioIntent
									= new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY",
									null, this, AudioService.class);
							audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", itemId);
							audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio542401_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
							}

							// Add an intent that lets the service load the playlist
							final Intent loadIntent = Audio542401_PlaylistManager.createLoadIntent(this,
									"Audio542401_playlist.json");
							audioIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							final PendingIntent intentToSend
									= PendingIntent.getService(this, requestCode, audioIntent, 0);
							if (intentToSend == null) {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// When the cache service is bound, it is called directly. Otherwise
							// the same request is sent as a command intent that starts
							// AudioCacheService.
							if (this.cacheService != null) {
								this.cacheService.startDownload(audioItem.uri, false, true, intentToSend);
							} else {
								final Intent commandIntent
										= new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", intentToSend);
								startService(commandIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;

				// Download the track
				case 12:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.queueDownload(audioItem.uri);
								return true;
							} else {
								final Intent commandIntent
										= new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
								startService(commandIntent);
								return true;
							}
						}
					}
					break;

				// Keep the track offline
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				// Play the track
				case 14:
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause the track
				case 16:
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					break;

				// Stop the track
				case 17:
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					break;

				// Rewind the track to the beginning
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean changed = false;
						// For the current track, the player also seeks to 0. For any other track,
						// only the stored cache progress is reset, which needs a bound cache
						// service.
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Delete a saved file
				case 19:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								final Intent commandIntent
										= new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								commandIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
								startService(commandIntent);
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}

			// Show track information
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					// Dialog 3 is the progress dialog. Preparing it in onPrepareDialog starts
					// loading info for pendingItem, and dialog 2 replaces it when the data
					// arrives.
					showDialog(3);
				}
			}
			// Handled cases that break out of the switch instead of returning still report the
			// item as consumed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Plays the item when the user taps it.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		// Play the track
		playTrack(position);

		String eventName = getAnalyticsEventName();
		String eventKey = getActivityTitleForAnalytics();
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while track info is loaded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Show details about the track
		case 2:
			// The view is kept in infoView because onPrepareDialog and onSaveInstanceState read
			// its children.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing or cancelling clears the flag, so the dialog is neither
							// repopulated nor saved as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		// Show a "getting track info" message while the information is loaded
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog){
					if(loadTask == null) {
						return;
					}
					// Removing the dialog makes the next showDialog(3) build a fresh one. The
					// cancelled task delivers no result.
					loadTask.cancel(true);
					loadTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			});
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the track info dialog or starts loading the track information.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Show the track metadata
		case 2:
			View container;
			TextView textView;

			// Check that details are visible
			if (showingTrackInfo && infoView != null) {
				// The fields are filled only while showingTrackInfo is set, which showTrackInfo
				// does just before showDialog.
				textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title text.
					final String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					textView.setText(trackTitle);
				}
				container = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				textView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (container != null) {
						container.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (container != null) {
						container.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				container = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(container != null) {
						container.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(container != null) {
						container.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				container = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(container != null) {
						container.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(container != null) {
						container.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				container = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(container != null) {
						container.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(container != null) {
						container.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				container = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(container != null) {
						container.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// The scroll is posted so it applies after the dialog has laid
									// out the restored text.
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if(container != null) {
						container.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Get the track metadata in a background thread
		case 3:
			// Check that there is a pending item to get
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					// The removal is posted rather than done directly, so it runs after showDialog
					// has finished with the dialog. This happens when dialog 3 is shown with
					// nothing pending; the user is told the track info is unavailable.
					handler.post(new Audio542401ErrorToastRunnable(this));
				}
				return;
			}

			if(item.type.isLiveStream()) {
				// Streams already found without usable metadata skip the network fetch and show
				// the info dialog with empty metadata.
				final boolean hasNewHtml = isNewHtml(item.uri);
				if (hasNewHtml) {
					// Get the metadata from the stream
					pendingItem = item;

					MetadataTask task = new MetadataTask(new Audio542401DownloadListener(this, item));
					loadTask = task;
					task.execute(item.uri);

				} else {
					// Show the dialog without metadata for streams known to have none
					showTrackInfo(item, TrackMetadata.empty());
				}

			} else {
				pendingItem = item;
				TrackInfoCallback callback = new Audio542401TrackInfoCallback(this, item);

				// Assets are read from the asset files
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					loadTask = task;
					try {
						String folder = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						// Asset names are relative to the playlist folder. Folder "music" with
						// location "a.mp3" gives "music/a.mp3"; a null or empty folder leaves the
						// location unchanged.
						String resourceName = playlistFolder == null || "".equals(playlistFolder)
								? folder : playlistFolder + "/" + folder;
						// openFd throws IOException both for a missing asset and for one stored
						// compressed in the package.
						task.execute(getAssets().openFd(resourceName));
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							// Without tags the dialog shows the item's own title and description.
							handler.post(new Audio542401ShowInfoRunnable(this, item));
						}
					}

				// Other items are read from their location
				} else {
					StreamInfoTask task = new StreamInfoTask(callback);
					loadTask = task;
					task.execute(item.uri);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Updates the information displayed in the track info dialog and shows it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		// Let the garbage collector get the old task
		loadTask = null;
		// Cleared before the post, so onSaveInstanceState no longer stores the item as pending.
		pendingItem = null;

		// Post a runnable to display the dialog
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the loading message if it is visible
					removeDialog(3);

					// Show the collected metadata
					String shoutcastMetadata;
					// This is an identity comparison: only null or the shared emptyMetadata
					// instance counts as no metadata.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcastMetadata = "";
					} else {
						String newLine = System.getProperty("line.separator");
						String metadataTitle = metadata.getSongTitle();
						// The stream's song title is appended after a blank line only when it is
						// non-empty.
						trackInfoTitle = metadataTitle.length() > 0
							? item.title + newLine + newLine + metadataTitle
							: item.title;
						shoutcastMetadata
							= getString(metadata.status == 0
								? R.string.metadata_status_offline : R.string.metadata_status_online)
								+ newLine
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always reset here, so those rows stay hidden in
					// the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastMetadata;
					trackInfoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is shown after dialog 3 has been removed, so the progress dialog is
					// gone before the info appears.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The ID of the track info dialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;

	/**
	 * The current scroll position of the track info dialog.
	 */
	int infoScrollY;

	/**
	 * The view displaying various details about the track.
	 */
	private View infoView;

	/**
	 * Whether the track info dialog is shown.
	 */
	boolean showingTrackInfo;

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Application-specific options
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share option on the action bar
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefresh) {
			// The item is kept only when refresh is offered. The show and hide calls do nothing
			// while it is null.
			refreshItem = menu.findItem(R.id.refresh);

			// Show the progress if it was requested before the menu existed
			if(progressRunning) {
				// This replays a progress request made before the menu existed.
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Create the menu using the parent class
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the repeat and shuffle menu options matching the selected modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if(shuffleGroup != null) {
			SubMenu shuffleMenu = shuffleGroup.getSubMenu();
			if(shuffleMenu != null) {
				int id = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the "on" item.
				if(getSavedShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}

				MenuItem mode = shuffleMenu.findItem(id);
				if(mode != null) {
					mode.setChecked(true);
				}
			}
		}

		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if(repeatGroup != null) {
			SubMenu repeatMenu = repeatGroup.getSubMenu();
			if(repeatMenu != null) {

				int id = R.id.repeat_mode_off;
				switch(getSavedRepeatMode()) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				MenuItem mode = repeatMenu.findItem(id);
				if(mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when an options item is selected from the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		AudioItem selectedItem;
		switch (item.getItemId()) {
		// Set shuffle, letting the parent class handle the item as well
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// handled is false, so the parent class also sees the selection.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Set repeat
		case R.id.repeat_mode_off:
			// Repeat items count as handled only while a playlist is loaded.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		// Showing the current track is not available
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Refresh the playlist
		case R.id.refresh:
			// Store the current state in case the user exits
			saveListState();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Stop the player
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Share the current track
		case R.id.share:
			String postText = "";
			if (audioService != null && audioService.isPrepared()) {
				final String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					postText = getString(R.string.listening_to, trackTitle);
				}

				// Add the track's location if it can be shared
				selectedItem = audioService.getCurrentItem();
				if (selectedItem != null && selectedItem.hasShareableUri()) {
					if (postText.length() > 0) {
						postText += " ";
					}
					postText += selectedItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				postText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Build sharing text
			if (postText.length() == 0) {
				// This falls back to the theme's display name when no track text exists.
				postText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
			}

			// Let the user select an app to share with
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
			startActivity(sendIntent);
			break;

		default:
			handled = false;
			break;
		}

		if(handled) {
			return true;
		}

		// Otherwise, let the parent class handle the menu item
		return super.onOptionsItemSelected(item) ? true : false;
	}

	/**
	 * Shows a dialog asking to confirm an operation.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Saves the list state to preferences when this activity loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list state
		saveListState();

		// This flag is set again by onRetainCustomNonConfigurationInstance, which runs later when
		// the pause is part of a configuration change.
		retainingInstance = false;
	}

	/**
	 * Called when the activity is about to be restarted after being stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload the playlist
		if(playlistExpandable) {
			AdManager.reset();

			final PlaylistStatus status = Audio542401_PlaylistManager.getStatus(this);

			// Expand the playlist
			if(status == PlaylistStatus.EXPANDED) {
				// An expanded playlist is rebuilt. A saved one is reloaded only if it is at most
				// 86400000 ms old.
				expandPlaylist();

			// Load the saved playlist if it is not older than a day
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Called when the activity is restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when the activity is about to continue running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called to retain per-instance state across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and menu state before the activity is destroyed.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// If there is a pending track info item, save it
		if(pendingItem != null) {
			// These keys must match the ones read back in onCreate.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Retain the last stream without usable metadata
		savedInstanceState.putString("LastBad7Html", lastHtml);

		// Save the scroll position
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				// The position is read from the live view; infoScrollY itself changes only here
				// and in showTrackInfo.
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		// Save the info view
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the menu options
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference may have changed while the activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if it has not been bound already
		if (!serviceBound && !serviceStarted) {
			// serviceBound is set only in onServiceConnected, so serviceStarted keeps a second
			// bind from starting while the first is pending.
			serviceStarted = true;

			Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver to get service updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// broadcastManager comes from onCreate, which always runs first. Receivers live
				// only between onStart and onStop, so the display is re-read below to cover missed
				// broadcasts.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a broadcast receiver to get ringtone updates
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a broadcast receiver to get playlist updates
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio542401.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure the player display is correct
		updatePlayerUi();
	}

	/**
	 * Stops listening to the player service when the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio542401_PlaylistManager.isSavingOrExpanding(this)) {
			// Only expandable playlists not yet saved by the manager are written.
			savePlaylist();
		}

		// Stop the cache synchronization task
		if (cacheTask != null) {
			// The sync loop checks isCancelled for every item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop the connection to the audio service if necessary
		boolean bindRequested = serviceBound || serviceStarted;
		if (bindRequested) {
			// Unbinding a connection that is not bound throws IllegalArgumentException, hence the
			// flag check.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound || bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, and the setters look them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Applies the toolbar colors to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 marks "no swatch". As in applyThemeColors, an opaque white bar color also equals -1,
		// so the bar then keeps the color from its layout.
		if (color != -1) {
			barColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Does nothing when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the layout of this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the player controls and prepares the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542401_activity_title);

		// Set up the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View mediaStub = stub.inflate();
			if (mediaStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set the icons to respond to clicks
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView must exist in audio_main, because playTrack and updatePlayerUi use it
		// without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme has been chosen yet.
		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}

		boolean isShowingTrackInfo = false;
		boolean isPendingTrackInfo = false;
		if (savedInstanceState !=null) {
			// Restore the track info state from the Bundle
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// Reload the last item being displayed
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item makes the playlist load accept a saved playlist of any age.
			isPendingTrackInfo = pendingItem != null;

			// Restore the track info values
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the title text
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// The restored title shows before the service reconnects.
				setTrackTitleText(statusText);
			}

			// Restore the menu options
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent originalIntent = getIntent();
		boolean fromNotification = false;
		if(originalIntent != null) {
			// -1 when the extra is absent, which the autoplay checks treat as no track.
			autoPlayTrack = (savedInstanceState == null) ? originalIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = originalIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay applies only to a fresh launch. A recreated activity (bundle present) or one
		// opened from the notification leaves the service doing whatever it already does.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if(Audio542401_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				// The chained assignment sets both flags. On a restore they come from the bundle
				// instead.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542401_track_types, R.array.Audio542401_track_files);
			}

			// Indicate that the playlist is being expanded
			if(Audio542401_PlaylistManager.isExpanding(this)) {
				// While the manager is busy, its broadcast is awaited rather than starting another
				// load.
				showRefreshAction();
			}

		} else {
			// Accept a saved playlist of any age while track info is shown, otherwise up to a day old
			long expirationTimeMillisecs = isShowingTrackInfo || isPendingTrackInfo
					? 0L : 86400000L;

			// Load the playlist if it can be expanded, otherwise build it from the resources
			if((playlistExpandable = Playlist.isExpandable(this, R.array.Audio542401_track_types, R.array.Audio542401_track_files))) {
				needRefresh = true;
				// 86400000 ms = 24 × 60 × 60 × 1000, one day. 0 is passed instead while track info
				// is involved.
				loadPlaylist(expirationTimeMillisecs);

			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio542401/playlist_972270_855081_542401";
				builder = builder.withResources(this, R.array.Audio542401_track_files, R.array.Audio542401_track_titles,
					R.array.Audio542401_track_descriptions, R.array.Audio542401_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A non-expandable list is built synchronously from the resource arrays, so no
				// manager broadcast follows.
				playlist = builder.build();
				refreshTrackList();
			}
		}

		// Let the volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Apply the theme colors
		applyThemeColors(-1);
	}

	/**
	 * Called when the ads are loaded after a delay.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Update the advertisement in the layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the track info task and releases the service.
	 */
	@Override
	protected void onDestroy() {
		if(loadTask != null) {
			// The task is cancelled before super. A cancelled task delivers nothing, so a
			// late result is dropped.
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when the back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The task used to synchronize the cache states with the playlist.
	 */
	private Audio542401.CacheSyncTask cacheTask;

	/**
	 * This runs on a worker thread and reads the activity's fields directly. The loops re-check
	 * isCancelled for every item, so cancelling in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity that started this task.
		 */
		Audio542401 activity;

		/**
		 * Updates the cache state of each track to match the files and the player.
		 */
		@Override
		protected final Object doInBackground(Object[] values) {
			Playlist currentPlaylist = activity.playlist;
			boolean iconsChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheReadable = "mounted".equals(Environment.getExternalStorageState());
				final boolean downloadAllowed = NetworkUtils.isOnline();

				if (activity.audioService != null) {
					// Get the track currently used by the service
					final boolean isServiceVersion = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// isServiceVersion also guards every use of isCurrentItem below, so no play
					// state is written when the service plays another playlist.
					final AudioItem anchorItem = isServiceVersion
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Check each item
					final int resourceCount = currentPlaylist.size();
					for (int index = 0; index < resourceCount && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) {
							continue;
						}

						final String fileName = item.uri;
						final boolean isCurrentItem = item.isSameAs(anchorItem);

						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

							if (cacheItem.saved) {
								// Unsave the item if its file is not accessible
								if (!(cacheReadable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setSaved(fileName, false);
									iconsChanged = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Mark it saved if the file is accessible, otherwise clear its state
								if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setSaved(fileName, true);
								} else {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								}
								iconsChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads are re-sent only while downloads are allowed. Live
							// streams and uncacheable items keep their QUEUED state.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								// Requeue downloads of tracks that are not live streams
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}

							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isServiceVersion || !isCurrentItem)) {
								// The track is no longer being played
								activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
								iconsChanged = true;
							}
						}

						// Show the state of the track the service is using
						if (isServiceVersion && isCurrentItem) {
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. Any other player state leaves the
							// cache state unchanged.
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								playState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(fileName, playState);
							iconsChanged = true;
						}
					}
				} else {
					// Check each item
					final int resourceCount = currentPlaylist.size();
					for (int index = 0; index < resourceCount && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) {
							continue;
						}

						String fileName = item.uri;

						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

							if (cacheItem.saved) {
								// Unsave the item if its file is not accessible
								if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setSaved(fileName, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								// Mark it saved if the file is accessible, otherwise clear its state
								if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setSaved(fileName, true);
								} else {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								}
							}
							iconsChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Return whether the data changed
			return new Boolean(iconsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list if any cache state changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean iconsChanged = (Boolean) result;

			// Skipped when cancelled. The result is always a Boolean, so unboxing cannot fail.
			if (!isCancelled() && iconsChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
