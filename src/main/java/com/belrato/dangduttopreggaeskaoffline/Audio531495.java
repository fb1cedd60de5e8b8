/*
 * Runs an audio playlist screen. It builds or loads a Playlist through
 * Audio531495_PlaylistManager, shows it in a RecyclerView, and passes playback to a bound
 * AudioService while a bound AudioCacheService tracks downloads. Taps, context menu items and
 * options menu items become intents started on those services, and results come back as local
 * broadcasts to the inner receivers, which refresh the track title, seek bar, play and pause
 * buttons and list rows. The activity and the audio service can hold one Playlist object, and
 * isPlayingCurrentPlaylist decides whether service events apply to the shown list. onStart binds
 * the services and registers receivers, onStop undoes both, and repeat and shuffle modes persist
 * in shared preferences.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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


/**
 * Implements the playlist adapter's click and context menu callbacks, so a row tap reaches
 * onItemClick and a long press reaches onCreateItemContextMenu, each with the row index.
 */
public class Audio531495 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener {
	/**
	 * The ACTION_ values are used as context menu group ids while the item id carries the track
	 * index. The three set-sound values also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	static final int ACTION_SET_RINGTONE = 1;
	static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	static final int ACTION_SET_ALARM_SOUND = 3;
	static final int ACTION_SHARE_ITEM = 4;
	static final int ACTION_DOWNLOAD_ITEM = 11;
	static final int ACTION_DOWNLOAD_ITEM_NO_PLAY = 12;
	static final int ACTION_CANCEL_DOWNLOAD = 13;
	static final int ACTION_PLAY_MEDIA = 14;
	static final int ACTION_PLAY_ITEM = 15;
	static final int ACTION_PAUSE_ITEM = 16;
	static final int ACTION_STOP_ITEM = 17;
	static final int ACTION_RESEEK_ITEM = 18;
	static final int ACTION_REMOVE_ITEM = 19;
	/**
	 * Group id for the track info entry, kept apart from every ACTION_ value so
	 * onContextItemSelected can tell it from the actions.
	 */
	static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	/**
	 * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog shown while
	 * metadata is fetched, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, the refresh spinner state and the title text survive a restart of the activity.
	 */
	static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String STATE_TITLE = "TrackInfoTitle";
	static final String STATE_ALBUM = "TrackInfoAlbum";
	static final String STATE_ARTIST = "TrackInfoArtist";
	static final String STATE_YEAR = "TrackInfoYear";
	static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	static final String STATE_DESCRIPTION = "TrackInfoDescription";
	static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String STATE_SCROLL_POSITION = "TrackInfoScrollY";
	static final String STATE_PROGRESS_STATE = "StartProgressWhenActionReady";
	static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
	static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String STATE_STATUS_TEXT = "StatusText";
	static final String CLS_AUDIO = "Audio";
	private static boolean enabled = true;
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	int appNameResId = -1;
	/**
	 * Hold the requested sound type and track index while a permission dialog or the system
	 * settings screen is open, because their answers arrive in later callbacks. -1 means nothing
	 * is pending. Every cancel or No answer and each result handler resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the theme key "material".
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" and keeps only the parts that are present. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A shareable uri is
	 * added after a space. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The uri is appended only when hasShareableUri holds, so local asset names stay
				// out of shared text.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowText = title;
			}
			else {
				// With no title, the raw uri is used whether or not it is shareable, so an item
				// that has a uri still yields text.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowText = item.uri;
				}
			}
		}
		// An empty result is returned as "" without the listening_to wrapper, so callers can test
		// its length and fall back to the app name.
		return nowText.length() == 0 ? "" : getString(R.string.listening_to, nowText);
	}

	/**
	 * Stores the pending values before anything else, because the permission answer arrives later
	 * in onRequestPermissionsResult. There are three paths: a rationale dialog when the platform
	 * asks for one, a direct request that uses the type as request code, or an immediate set when
	 * WRITE_EXTERNAL_STORAGE is already granted.
	 */
	private void startSetSound(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The platform returns true here when the user has denied the permission before
			// without choosing not to be asked again, so the reason is explained first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The request code is pendingRequestCode, which this method set to
							// type, so the result handler maps it back to a ringtone, notification
							// or alarm sound.
							case DialogInterface.BUTTON_POSITIVE:
								// Yes
								ActivityCompat.requestPermissions(Audio531495.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
								break;

							default:
								// No
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(msg, clickListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission is already held, so the action maps straight to its RingtoneManager type.
			// Any other type sets nothing but still clears the pending values below.
			switch (type) {
				case ACTION_SET_RINGTONE:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case ACTION_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ACTION_SET_ALARM_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The menu item's group id selects the action and its item id is the track index, as added in
	 * onCreateItemContextMenu. An index of -1 goes to the superclass untouched. Every handled
	 * group returns true even when a null check skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id holds the track index and the group id holds the action
		int index = item.getItemId();
		if (index != -1) {
			AudioItem audioItem;
			int menuId = item.getGroupId();
			switch (menuId) {
				case MENU_GROUP_SHOW_TRACK_INFO:
					// get the description for the selected item and display a popup
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();
							// onPrepareDialog reads pendingItem to know which track to fetch, so
							// it must be set before showDialog.
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case ACTION_DOWNLOAD_ITEM:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						// Only cacheable items that are not live streams can be downloaded,
						// because a live stream has no end to save.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own id from IdGenerator. Intents that
							// differ only in extras count as equal to the platform, so a reused
							// request code would return an older PendingIntent with its old track
							// index.
							int startServiceId = IdGenerator.next();
							// download item and start playing it
							Playlist pl = playlist;
							String title = audioItem.title;
							// This PLAY intent is what the cache side fires after the download. It
							// carries the track index, the playlist id, the manager prefix, the
							// title and a second PendingIntent wrapping the manager's load intent
							// for the same json file.
							Intent startServiceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.PLAY", null, this, AudioService.class);
							startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
							startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_ID", pl.id);
							}
							startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio531495_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TITLE", title);
							}
							Intent loadIntent = Audio531495_PlaylistManager.createLoadIntent(this, "Audio531495_playlist.json");
							startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent startServicePendingIntent = PendingIntent.getService(this, startServiceId, startServiceIntent, 0);
							if (startServicePendingIntent != null) {
								// A bound cache service is called directly. Otherwise the service
								// is started with the DOWNLOAD action and the same play
								// PendingIntent as its AUTOPLAY_INTENT extra.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, startServicePendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY_INTENT", startServicePendingIntent);
									startService(downloadIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case ACTION_DOWNLOAD_ITEM_NO_PLAY:
					// download item
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// The break leaves the switch at once, so the service is started with
							// a DOWNLOAD intent only while it is not bound. AUTOPLAY false means
							// the file is only fetched.
							if (cacheService != null) {
								// issue download command
								cacheService.queueDownload(audioItem.uri);
								break;
							}
							// start the service if it isn't already started
							Intent downloadIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;

				case ACTION_CANCEL_DOWNLOAD:
					// cancel the download of this selected item
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Both play actions share playTrack, which sets the current index and starts the
				// audio service on this playlist.
				case ACTION_PLAY_MEDIA:
				case ACTION_PLAY_ITEM:
					// download and/or stream the selected item and play it
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case ACTION_PAUSE_ITEM:
					// pause the item that is playing now
					boolean validItem = false;
					if (audioService != null) {
						// Pause applies only when the shown list is the service's list and the
						// index is its current track. A long press on any other row does nothing.
						validItem = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (validItem) {
							// The start position is reset and auto-start turned off before the
							// intent is sent, so the service does not resume from an old position
							// on its own.
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							// send pause intent
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case ACTION_STOP_ITEM:
					// stop the item that is playing now
					validItem = false;
					if (audioService != null) {
						validItem = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (validItem) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							// send stop intent
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				case ACTION_RESEEK_ITEM:
					// reset the position of the item, also in the service if it is the current one
					if (audioService != null && playlist != null) {
						// For the current track the service seeks to 0 and the cached progress is
						// cleared. For any other track only the cached progress is cleared.
						// changed triggers a list redraw so the row shows the reset position.
						boolean changed = false;
						validItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (validItem) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							// reset the seek position
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							// update the listitem
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Removes the cached file for the track. The playlist entry itself stays.
				case ACTION_REMOVE_ITEM:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								break;
							}

							// start the service if it isn't already started
							Intent deleteIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
					break;

				// Setting a sound needs two grants in order: the write-settings grant (checked on
				// Android M and later), then the storage permission inside startSetSound. Each
				// sound type also needs its feature flag on.
				case ACTION_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							startSetSound(ACTION_SET_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
						}
					}
					break;

				case ACTION_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							startSetSound(ACTION_SET_NOTIFICATION_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case ACTION_SET_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							startSetSound(ACTION_SET_ALARM_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
						}
					}
					break;

				// The share text falls back to listening_to with the app name when the item gives
				// no text. Errors for a missing item or playlist are shown as a toast instead of
				// starting the chooser.
				case ACTION_SHARE_ITEM:
					if (shareEnabled) {
						// share the selected item
						Intent shareIntent = null;
						String shareText = "";
						int msgId = 0;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									String appName = AppNameProvider.getAppName(this, appNameResId);
									shareText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								msgId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							msgId = R.string.error_no_playlist;
						}
						if (msgId != 0) {
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
						else if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Unknown group ids go to the superclass. Every case above falls through to return
				// true.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for ringtones a phone radio. Only when all pass is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type. Each failed check
	 * shows its own toast.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// start service
							Intent startIntent = new Intent(this, SetRingtoneService.class);
							startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
							startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(startIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned. PHONE_TYPE_NONE means the device has
	 * no voice radio, so a ringtone is not offered or set.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Saves the pending action, then asks the user before opening the system write-settings
	 * screen. The screen's result arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * resumes startSetSound with the saved values.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" uri opens the write-settings page for this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						// No
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(msg, clickListener, cancelListener);
	}

	/**
	 * Dispatches on the view id of the music control buttons wired in onCreate. Play, pause and
	 * stop need the audio service. Prev and next also work on the shown playlist alone.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			String msg = "";
			if (id == R.id.play) {
				if (audioService != null) {
					// set the audioService playlist and start playing
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
					startService(startServiceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// send stop intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track. Otherwise only
				// the local current index moves and the list is redrawn so the highlight follows.
				if (isPlayingCurrentPlaylist()) {
					Intent prevServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevServiceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextServiceIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The stored mode is read instead of the playlist field, so the toggle follows
				// what the icon shows: SEQUENTIAL goes to SHUFFLE and any other value goes to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows a
				// matching toast through setRepeatMode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						break;

					// An unknown mode leaves everything unchanged and stores nothing.
					default:
						return;
				}
				setRepeatMode(repeatMode, msg);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it activeColor. SEQUENTIAL and any other value
	 * reset the drawable and tint it inactiveColor, so the icon's colour shows whether shuffle is
	 * on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			Resources resources = getResources();
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF shows the plain repeat drawable tinted
	 * inactiveColor, and ALL_TRACKS shows it tinted activeColor, so on versus off is told by
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Resources resources = getResources();
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the shown playlist and the icon, then commits it to
	 * preferences. loadRepeatMode reads the stored value, so the icon, the menu check marks and
	 * new playlists all follow it. A null or empty msg suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			// set service repeat mode
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// then set playlist repeat mode
			playlist.repeatMode = repeatMode;
		}
		// update the icon
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// set/overwrite the stored repeat mode
				editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		// show message if not null
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffles the shown playlist, then the service's playlist only if its order still differs.
	 * When both are the same object, hasSameOrder holds after the first shuffle and the list is
	 * not shuffled twice. The mode is then committed to preferences, which loadShuffleMode reads.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			// set list mode
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// update the service mode
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// With no shown playlist, the service's list is shuffled whenever SHUFFLE is chosen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		// update the icon
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// set/overwrite the state of the playlist mode
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// show message if not null
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * changed marks an item as fully handled here. The shuffle items leave it false, so after
	 * their mode change the superclass also sees them and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;
		String msg = "";
		switch (item.getItemId()) {
			// The current-track item only shows the no_current_track toast.
			case R.id.goto_current_track:
				msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				changed = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items act only when a playlist is loaded. Otherwise they pass on to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true;
				}
				break;

			// Saves the scroll position and playback state first, then rebuilds the playlist from
			// resources through the manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				changed = true;
				break;

			case R.id.stop:
				// stop playback
				if (audioService != null) {
					// send stop intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				changed = true;
				break;

			// Prefers the service's now-playing text when it is prepared, ignoring the no_track
			// placeholder, and adds a shareable uri. Otherwise it builds text from the shown
			// playlist's current item. The last fallback is listening_to with the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					// now playing text
					msg = audioService.getNowPlayingText();
					if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, msg);
					}
					// content uri
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appName = AppNameProvider.getAppName(this, appNameResId);
					shareText = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				changed = true;
				break;
		}

		if (!changed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. Repeat defaults to the off entry for any value other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every entry uses the action as its group id and the track index as its item id, which
	 * onContextItemSelected decodes. Track info is offered only when the item exists, and the
	 * ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(ACTION_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(ACTION_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(ACTION_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(ACTION_SHARE_ITEM, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the playlist's current index, then looks the item up through the adapter, so the index
	 * is an adapter position. Without an item or a service only the current index changes.
	 * Otherwise the service gets this playlist and a PLAY intent for the index.
	 */
	private void playTrack(int index)
	{
		// set the current index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				// start service
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.TRACK_INDEX", index);
				startService(startIntent);
				// Clearing the cached view makes setTrackTitle look it up again.
				trackTitleView = null;
				// attach to the service if we aren't already attached
				if (!serviceBound) {
					serviceStarted = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * audioService may still be null after the cast and lookup, so each later step checks it
	 * before use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// we've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder audioServiceBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioServiceBinder.serviceReference.get();
			serviceBound = true;
			// update our detail display / status bar
			updatePlaybackUi();

			// A paused service on this list restarts the time blink, which was lost while unbound.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two lists. A service with no list or an empty one takes ours. A
			// service holding the same list keeps its own instance, and the activity and adapter
			// switch to it so both share one object and its state. Otherwise the service's list is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// service doesn't have a playlist yet so assign ours to it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// A track named by the launching intent wins and is played once. Otherwise a
				// pending auto-play starts track 0 only when the service is stopped, or paused on
				// another list. && binds tighter than ||, which gives that reading.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are repainted from the stored modes after the service may have changed the
			// shown playlist.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * serviceStarted is set when a bind is requested, before the connection arrives. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * On connect it switches the cache service to "audio_cache.dat", preloads this activity's
	 * "Audio531495_cache.dat", then runs CacheSyncTask to match cache states to the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preload("Audio531495_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio531495.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PendingTask cacheBinding;
	private CacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise the service
	 * resolves the name to a path that is checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Matches cache item states to storage and to playback off the main thread. It returns a
	 * Boolean telling whether anything changed, and onPostExecute redraws the list only then. The
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio531495 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// storageReady and online are sampled once for the whole pass, not per item.
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean online = NetworkUtils.isOnline();
				// With the audio service there is a fuller pass that also writes playing,
				// streaming and paused states. Without it only the saved and downloaded checks
				// run.
				if (activity.audioService != null) {
					boolean isPlayingList = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is not on this list, the current item is AudioItem.empty()
					// instead of null, so isSameAs gets a real argument.
					AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					changed = false;
					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved item stays saved only while storage is ready with its file
								// present. Otherwise the saved flag is dropped.
								if (cacheItem.saved) {
									if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished but unsaved download becomes saved when storage is ready
									// with its file present. Otherwise it is reset to NONE.
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are sent to the download queue again only while
								// online, and only if they are cacheable and not live.
								if (online && state == CacheItem.CacheState.QUEUED) {
									// queue download
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingList || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark on any track the service is not
									// playing right now becomes STOPPED, for example a track that
									// was playing when the app last closed.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets a state from the service: streaming
							// or playing while it plays, PAUSED while paused. In any other state,
							// such as stopped, the item is skipped by continue.
							if (isPlayingList && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// For example, a saved item whose file exists is skipped with no change. A
					// DOWNLOADED unsaved item with its file becomes saved, and one without its
					// file is reset to NONE. Each of those writes sets changed.
					int n = playlist.size();
					changed = false;
					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the task's result is typed as Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			// A task cancelled by onStop does not touch the list, and a missing RecyclerView is
			// skipped.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/*
	 * Hands the new playlist to the audio service, keeping the current track
	 * and playback state of the service's playlist where they still apply.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. Callers assign the field playlist before
		// calling, so newPlaylist and playlist are the same object here.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// If the service's list differs from the new one and is not the same list by
				// identity, the method returns without handing it over. For the same list, the
				// current index is kept when the old list's current item still matches the
				// service's track. Otherwise the service's track is searched in the new list,
				// first as a whole item and then by uri.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// try to find the item by comparing the whole item first
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// then by its uri only
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// update the playlist state to match the service playlist state
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// give the audio service the new list
			audioService.setPlaylist(newPlaylist);
			// Every setPlaylist call in this class is followed by resetting startPosition to 0.
			audioService.startPosition = 0;
		}
	}

	/*
	 * This class is used to receive PlaylistManager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. A loaded or expanded list replaces the shown one and is
		 * synced to the service. A list that could not be loaded triggers an expand from
		 * resources. An expand error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it tells whether the service was on
				// the old list or had no list at all.
				boolean isPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager keeps the loaded list in a static current slot. The stored repeat
				// and shuffle modes then override whatever the file held.
				Playlist p = Audio531495_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// and save our copy of the merged playlist
					savePlaylist();

					// A service that was on the old list, or had none, is switched to the new list
					// even when syncServicePlaylist returned early.
					if (isPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// generate the playlist from the resources
				expandPlaylist();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like the loaded case, but without savePlaylist, since expandPlaylist asked the
				// manager to save after expanding. The spinner is stopped even when no playlist
				// came back.
				boolean isPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p = Audio531495_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (isPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes the
				// UI, by stopping the refresh spinner. A name that is not a constant makes valueOf
				// throw.
				String statusText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(statusText);
					switch (plStatus) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	 * This class is used to receive AudioService broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the player controls from the audio service's broadcasts. Every message is
		 * dropped while the shown list is not the service's list, so playback of another list
		 * leaves this screen alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingList = isPlayingCurrentPlaylist();
			if (!isPlayingList) {
				// ignore messages for playlist we aren't playing now
				return;
			}
			if ("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.STATE");
				intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					// Preparing already shows the pause button and clears the blink, seek bar and
					// time, so the controls respond before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// While paused the current time blinks.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// The seek bar is looked up again because onStop clears the cached reference.
					// The title is blanked only when it shows something other than the no_track
					// placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi sets the seek bar's range and restarts the one-second
					// progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					default:
						break;
				}
				// show new playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as the seek bar, whose max is the service's
				// duration, and TimeFormatter turns it into the time text.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.belrato.dangduttopreggaeskaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no_track placeholder. While the service is stopped and a
				// real title is on screen, the new text is replaced by "" so the stopped state
				// stays blank.
				String nowText = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.NOW_PLAYING_TEXT");
				if (nowText == null || nowText.length() == 0) {
					nowText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowText = "";
				}
				setTrackTitle(nowText);
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {
				// no ui change
			}
			else if ("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR".equals(action)) {
				// A playback error message replaces the track title. A missing message leaves the
				// title as it was.
				String errorMessage = intent.getStringExtra("com.belrato.dangduttopreggaeskaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row, the player state and the current track to the
		// activity's private preferences.
		savePlaybackState();
		retainingInstance = false;
	}

	private boolean retainingInstance;
	/**
	 * The track whose info is being fetched. It goes into the saved state, so after a restart the
	 * progress dialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoTask itemInfoTask;
	/**
	 * The uri of the last live stream whose info was shown, compared by isNewHtml. volatile makes
	 * a write from any thread visible to the main thread.
	 */
	volatile String lastHtml;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, so content that
	 * changes from one showing to the next is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing showingTrackInfo on OK or cancel stops the dialog from being
						// reopened after a restart.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch, forgets the item and
						// removes the dialog, so the next showDialog creates it fresh. With no
						// task running, the dialog is simply dismissed.
						if (itemInfoTask != null) {
							itemInfoTask.cancel(true);
							itemInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, including dialogs the platform restores after a restart. The
		// fetch therefore starts here and not where the dialog is requested.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream is fetched only when its uri differs from lastHtml. Otherwise
					// the info dialog opens at once with empty metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							MetadataTask.DownloadListener listener = new TrackResultListener(this, item);
							MetadataTask infoTask = new MetadataTask(listener);
							itemInfoTask = infoTask;
							infoTask.execute(new String[]{item.uri});
						}
						else
						{
							// don't update
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoDisplayCallback(this, item);
						// Asset items are opened from the app's assets, with the playlist folder
						// as a prefix. For example "a.mp3" in folder "music" opens "music/a.mp3".
						// If the open fails, the task and item are cleared and
						// ShowTrackInfoRunnable is posted for the item.
						if (item.isAsset())
						{
							AssetMetadataTask infoTask = new AssetMetadataTask(listener);
							itemInfoTask = infoTask;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								itemInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Any other non-live uri is read by StreamInfoTask.
							StreamInfoTask infoTask = new StreamInfoTask(listener);
							itemInfoTask = infoTask;
							infoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example a restored dialog without a saved fetch,
					// the progress dialog is removed on a later pass of the main loop, with a toast.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;

			// Fills the info dialog from the trackInfo fields. A missing title shows
			// track_has_no_title. Each optional field shows its heading, rule and text when it is
			// non-empty and hides all three with GONE otherwise, so an empty field leaves no gap.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout. Before layout the
								// text has no height to scroll through, and the saved offset would
								// be lost.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	private boolean isNewHtml(String url)
	{
		// True only for a non-null url that differs from lastHtml. A null url counts as not new.
		boolean isNew = (url != null && !url.equals(lastHtml));
		return isNew;
	}

	/**
	 * Clears the running task and the pending item, then swaps the progress dialog for
	 * DIALOG_TRACK_INFO on the main thread. A null result or TrackMetadata.empty() shows only the
	 * title and description. With a result, a non-empty description goes under the title after a
	 * blank line. The status block then lists online state, current and total listeners, peak,
	 * maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result)
	{
		// Cleared before posting, so a cancel that arrives meanwhile finds no task to act on.
		itemInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String info;
					// Compared by reference, so only the shared empty() instance counts as having
					// no metadata.
					if (result != null && result != TrackMetadata.empty()) {
						String lf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lf + lf + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is reported as online.
						info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						info += lf + getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners);
						info += lf + getString(R.string.metadata_peak_listeners, result.peakListeners);
						info += lf + getString(R.string.metadata_max_listeners, result.maxListeners);
						info += lf + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						info = "";
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts at the top of the dialog, not at an earlier scroll
					// position.
					trackInfoScrollY = 0;
					// display the dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "audio_event" from CLS_AUDIO.
	 */
	private static String getEventName() {
		return CLS_AUDIO.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return CLS_AUDIO;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531495_activity_title);
	}

	/**
	 * The share item becomes an always-shown icon when enabled and is removed otherwise. The
	 * refresh item is kept only when the list can be refreshed. Its reference is stored so the
	 * spinner can be attached, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		boolean handled = false;
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch so its callback does not run for a destroyed activity, and
		// drops the service reference.
		if (itemInfoTask != null) {
			itemInfoTask.cancel(true);
			itemInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use and swaps the list into it after that. The scroll position
	 * saved by savePlaybackState under "listIndex" is then restored, defaulting to the top.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// set the adapter for it to display
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio531495));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int position = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		// A pending auto-play runs only when both a playlist and the service are present;
		// otherwise the flags stay set for onServiceConnected. The service counts as ready when it
		// is stopped, or paused on a different list. autoPlayTrack is cleared even when the service
		// is not ready, so a specific track is tried only once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isTheList = playlist.isSameAs(audioService.getPlaylist());
				boolean ready = (audioService.isStopped() || (audioService.isPaused() && !isTheList));
				if (ready) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean isTheList = playlist.isSameAs(audioService.getPlaylist());
				boolean ready = (audioService.isStopped() || (audioService.isPaused() && !isTheList));
				if (ready) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One named preferences file holds the repeat and shuffle modes. It is separate from
	 * getPreferences, which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.belrato.dangduttopreggaeskaoffline.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reads the stored mode, defaulting to OFF when nothing is stored, so the fallbacks below
	 * apply only when no preferences object comes back. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0. Without a layout
			// manager nothing is saved. Player state and current track are written only when a
			// playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance. onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Puts a list built without resources into the manager's current slot, then asks the manager
	 * service to expand the four resource arrays into it and save the result to the json file. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio531495_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio531495/playlist_972270_855081_531495";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		// ownerClassName is this class's name, the same id that onCreate gives the playlist it builds
		// from resources.
		builder.ownerClassName = getClass().getName();
		Audio531495_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531495_track_files);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531495_track_titles);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531495_track_descriptions);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531495_track_types);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531495_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * playlistExpandable tells whether the list is rebuilt from resources and saved to a file.
	 * refreshNeeded decides whether the refresh menu item exists. refreshAnimating records a
	 * spinner requested before the menu existed.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * The track info dialog's content and state. They are kept in fields and saved in the bundle
	 * so the dialog looks the same after a restart.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Set on a fresh launch that did not come from a notification. A track then starts once the
	 * playlist and the service are both ready, and the flag is cleared afterwards.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * The last text passed to setTrackTitle, recorded even without a view. Callers compare it with
	 * the no_track placeholder.
	 */
	private String statusText;

	private void updateGui() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		// Binds both services once per start cycle. The serviceBound and serviceStarted guard
		// keeps a second onStart from binding again before onStop unbinds. BIND_AUTO_CREATE
		// creates a service that is not running.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// try to start the audio service
			Intent startServiceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers go through the LocalBroadcastManager, so they get only broadcasts sent inside
		// this process. Each is registered once per cycle and cleared in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	@Override
	protected void onStop()
	{
		// Saves the list only when it is file-backed and the manager is not already saving or
		// expanding. The sync task is cancelled so it cannot touch the list after the screen
		// stops.
		super.onStop();
		if (playlistExpandable && !Audio531495_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audio connection is unbound when a bind was requested even if it never connected.
		// The cache connection is unbound in the same case or when it is bound.
		boolean bindRequested = serviceBound || serviceStarted;
		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound || bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped so they are looked up again on the next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message!=null && message.length() > 0) {
			if (toast==null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this list, and exactly one of the play and pause buttons is
		// visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager service reads the list from its static current slot, so the slot is set before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent storageServiceIntent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.action.SAVE", null, this, Audio531495_PlaylistManager.class);
		storageServiceIntent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531495_playlist.json");
		Audio531495_PlaylistManager.setCurrentPlaylist(playlist);
		startService(storageServiceIntent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False whenever the service or the playlist is missing. Service broadcasts and most
		// control updates depend on this test.
		boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return playing;
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Each tick toggles the visibility of the current-time view to signal pause. blinkVisible
	 * starts false, so the first tick hides the text. resetBlink stops the ticks and shows the
	 * view again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service plays. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// Rescheduling stops once playback stops. updatePlaybackUi posts the updater
					// again when a Playing broadcast arrives.
					if (audioService.isPlaying()) {
						// update again after a short delay
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Feature switches that decide which entries the context and options menus offer.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * With a menu item, its action view becomes the progress layout and nothing stays pending.
	 * Without one, refreshAnimating is left true so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			start = false;
		}
		refreshAnimating = start;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	private SeekBar seekBar;

	/**
	 * The seek bar is looked up again each time because onStop clears the reference. When the
	 * service plays this list, the seek bar's max is the duration and the time texts come from
	 * position and duration, with -1 shown as 0:00. Otherwise the controls are reset to the
	 * no_track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached yet or
					// the placeholder is showing. A title set by a broadcast is therefore not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTimeText = null;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText = null;
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						// update again after a short delay
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on each refresh. User drags seek the service only
				// while it plays this list, and the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// seek only if playing now
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the title survives in the saved
		// state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private TextView trackTitleView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio531495_activity_title);
		// The stub is replaced by the music_controls layout. NO_ID keeps the stub's id on the
		// inflated view, so onToolbarSwatchReady finds it as R.id.music_controls.
		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			placeholder.setInflatedId(View.NO_ID);
			View inflated = placeholder.inflate();
			if (inflated == null) {
				placeholder.setVisibility(View.GONE);
			}
		}
		// wire up play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// get reference to RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameResId as not yet resolved.
		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}
		boolean gettingInfo = false;
		// A restart restores the track info dialog state, the spinner flags and the title. A saved
		// pendingItem means a fetch was in progress, and the progress dialog will start it again.
		if (savedInstanceState != null) {
			// restore showing track info
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingInfo = true;
			}
			// restore track info data
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// restore progress state
			refreshAnimating = savedInstanceState.getBoolean(STATE_PROGRESS_STATE);
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// An AutoPlayTrack extra is honoured only on a fresh launch, so a restart does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, a file-backed list is loaded from its json file with a one-day
		// maximum age, or a maximum age of 0 while a track info dialog is open or being fetched. A
		// list that is not file-backed is built from resources at once. When the manager is busy,
		// its broadcast delivers the list later.
		if (!Audio531495_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio531495_track_types, R.array.Audio531495_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxage = 0;
				if (!showingTrackInfo && !gettingInfo) {
					maxage = 86400000L; // once a day
				}
				loadPlaylistFromFile(maxage);
			}
			else {
				// expand asset resources to create a new playlist for the service
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio531495/playlist_972270_855081_531495";
				Playlist.PlaylistExpander builderWithResources = builder.withResources(this, R.array.Audio531495_track_files, R.array.Audio531495_track_titles, R.array.Audio531495_track_descriptions, R.array.Audio531495_track_types);
				builderWithResources.source = Playlist.PlaylistSource.AUTOMATIC;
				builderWithResources.shuffleMode = loadShuffleMode();
				builderWithResources.repeatMode = loadRepeatMode();
				builderWithResources.ownerClassName = getClass().getName();

				playlist = builderWithResources.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio531495_track_types, R.array.Audio531495_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio531495_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded at creation.
			displayRotation = display.getRotation();
		}
		// -1 makes the control colours come from the toolbar theme until a swatch colour arrives.
		applyToolbarColors(-1);
	}
	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the list from resources.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.belrato.dangduttopreggaeskaoffline.Audio531495.PlaylistManager.action.LOAD", null,
			this, Audio531495_PlaylistManager.class);
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio531495_playlist.json");
		intent.putExtra("com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by which. Back or a touch outside
	 * reaches the cancel listener, and each caller clears its pending values in both.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, and callers pass only the three sound types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int strId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				strId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				strId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM :
				strId = R.string.alarm_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strId);
	}

	/**
	 * -1 takes the active colour from the toolbar theme's text colour. Any other value is used as
	 * given. The inactive colour is derived from it through the toolbar theme, or equals it when
	 * no theme is found. Transport controls and text get activeColor and the mode indicators start
	 * at inactiveColor.
	 */
	private void applyToolbarColors(int customColor) {
		if (customColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Resources.Theme toolbarContext = ThemeUtils.resolveTheme(this, toolbarTheme);
				activeColor = ThemeUtils.getTextColor(toolbarContext);
			}
		}
		else {
			activeColor = customColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) {
			Resources.Theme toolbarContext = ThemeUtils.resolveTheme(this, toolbarTheme2);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
		}
		View view;

		view = (View)findViewById(R.id.play);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.pause);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.track_title);
		if (view != null) {
			TextView tv = (TextView)view;
			tv.setTextColor(activeColor);
		}
		view = (View)findViewById(R.id.time_current);
		if (view != null) {
			TextView tv = (TextView)view;
			tv.setTextColor(activeColor);
		}
		view = (View)findViewById(R.id.prev);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.next);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.indicator_repeat);
		if (view != null) {
			ImageView iv = (ImageView)view;
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (View)findViewById(R.id.time_total);
		if (view != null) {
			TextView tv = (TextView)view;
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A swatch colour of -1 leaves the controls' background as it is. The text colour is
		// always applied, and -1 there falls back to the theme.
		if (color != -1) {
			swatchColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as a position that no longer exists, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private int swatchColor;
	private PlayerType playerType = PlayerType.STREAM;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private AudioService audioService;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound action stored by startSetSound, and the track is
		// pendingTrackIndex. The pending values are cleared afterwards in every case, including
		// codes passed to the superclass.
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case ACTION_SET_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ACTION_SET_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The settings screen's result code is not used. The grant is checked again, and
				// if it is held the saved action resumes through startSetSound, which may then ask
				// for storage permission.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						startSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only file-backed lists are refreshed on return. A list that was expanded is expanded
		// again, and a saved one is reloaded if its file is older than one day.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio531495_PlaylistManager.getStatus(Audio531495.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// load the saved playlist if it is too old
				long maxage = 86400000L; // once a day
				loadPlaylistFromFile(maxage);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only while a fetch is running, so onCreate can tell a restart
		// in the middle of a fetch from one without.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, because the field only holds the
		// value from the last restore.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_SCROLL_POSITION, trackInfoScrollY);
			}
		}
		// save track info data
		savedInstanceState.putString(STATE_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_DESCRIPTION, trackInfoDescription);
		// save progress state
		savedInstanceState.putBoolean(STATE_PROGRESS_STATE, refreshAnimating);
		savedInstanceState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
