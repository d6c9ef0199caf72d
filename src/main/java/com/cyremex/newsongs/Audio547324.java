/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of those tracks.
 * The playlist is either built directly from string-array resources in onCreate, or loaded or
 * expanded by Audio547324_PlaylistManager, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into refreshPlaylistView and a hand-off to the service. Services
 * are bound and broadcast receivers registered in onStart and released in onStop;
 * audioCacheService is cleared there, but audioService is only cleared in onDestroy. Shuffle and
 * repeat modes live in a named preference file and are re-read whenever a playlist is built or
 * loaded. Track context menus lead to a metadata dialog, sharing, cache actions, or setting the
 * track as a system sound after a chain of permission requests.
 */
package com.cyremex.newsongs;

import android.app.AlertDialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons, for list taps and for building each
 * row's context menu, so those callbacks share the fields below without extra wiring.
 */
public class Audio547324 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Managed-dialog ids: showing DIALOG_GETTING_TRACK_INFO starts a metadata fetch in
	 * onPrepareDialog, and the fetch callback removes it and then shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean mIsFirstLaunch = true;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; share fallbacks
	 * pass it to ActivityTitles.get, and it stays -1 when no entry matches.
	 */
	int activityIndex = -1;

	//sound type of the pending request (also used as the permission request code)
	private int pendingSoundType = -1;
	//index of selected audio item
	private int pendingTrackIndex = -1;

	/**
	 * Static, so every instance of this activity uses the same checker in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created anew each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * The list shown on screen; when the service already holds an equal list, this field is
	 * switched to the service's instance so both read and move the same current index.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private int swatchColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so rapid mode changes update the visible toast text
	 * instead of stacking new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as white with alpha 0xdf and are recomputed from the toolbar theme in
	 * applyToolbarTheme; the shuffle and repeat indicators use activeColor when the mode is on and
	 * inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Compared by isNewHtml so that asking twice for the same live stream shows empty station info
	 * instead of fetching again; it is written from a posted runnable and kept across recreation
	 * under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * serviceBindRequested turns true as soon as bindService is called and serviceBound only once
	 * the connection arrives; onStop unbinds when either is set, and onStart skips a second bind
	 * while a request is outstanding.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
	private boolean shareEnabled = true, showShareAction = true;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item so the spinner appears once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept at all, and
	 * playlistExpandable records whether the playlist comes from the manager's saved file rather
	 * than straight from resources.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is consumed once,
	 * by whichever of the service connection or refreshPlaylistView first sees both a playlist and
	 * the service; onCreate resets autoPlayFirst to false.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Track-info dialog state, saved in onSaveInstanceState so the dialog contents and its scroll
	 * position survive recreation; a non-null trackInfoItem means a fetch was in progress, and
	 * pendingTask is the running fetch that a cancel or onDestroy stops.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask pendingTask;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound, cacheServiceBindRequested;
	private AudioCacheController cacheController;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The bound service is reached through the binder's serviceRef; the result can be
			// null, which the null checks on audioService below allow for.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first so the seek bar, times and title match the service before
			// any auto-play below changes its state.
			updatePlaybackUi();

			// If the service is paused on this same playlist, the current time starts blinking
			// straight away instead of waiting for the next state broadcast.
			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// A service with no playlist, or an empty one, is handed ours; a service already
			// holding an equal list keeps its instance and this activity adopts it, so index and
			// state are shared; a service on an unrelated list is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.sameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A requested track takes precedence over auto-playing the first one; both flags
				// are cleared so the auto-play happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The indicators are redrawn from the stored preferences, since the service's playlist
			// may just have been swapped in with different modes.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until a
			// new connection or onDestroy replaces it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cacheClassName, IBinder cacheServiceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) cacheServiceBinder).serviceRef.get();
			cacheServiceBound = true;

			//switch the service to the shared cache file
			final AudioCacheService cacheService = audioCacheService;
			// The service is switched to the shared cache file. If another file is open, it is
			// saved first. A cache with no file name is opened with the true flag;
			// every other case uses false.
			final String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFilename.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.selectFile(cacheFilename, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.selectFile(cacheFilename, false);
						}
					}
				} else {
					cacheService.selectFile(cacheFilename, false);
				}
			}

			//merge this activity's own cache file into the shared one
			final String activityCacheFilename = "Audio547324_cache.dat";
			// The activity's own cache file is merged into the shared file and then deleted by
			// AudioCacheLoader, but only when it is not reported missing by
			// AudioCacheService.isNotFound and is not already the shared file being used.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(cacheService.currentFilename)) {
				final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.cyremex.newsongs.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.cyremex.newsongs.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Reconciles the cache states of the playlist items with the files on disk and with
			// the player in the background; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName cacheClassName) {
			// The controller reference is dropped together with the binding flag;
			// audioCacheService itself is cleared only in onStop.
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible; startBlinking posts it
	 * once after intervalMillis and marks it running, and stopProgressUpdates removes it and
	 * forces the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//request permission to write the sound file to external storage
	private void requestRingtonePermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog reuses one listener for both buttons, so the switch on which
			// tells them apart; only OK goes on to the system request, using pendingSoundType as
			// the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(com.cyremex.newsongs.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio547324.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
								break;

							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// The codes 1, 2 and 3 are this class's own, the same numbers as the context-menu
			// groups, and are translated here into RingtoneManager types; any other value does
			// nothing.
			switch (soundType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// The request finished within this call, so nothing is left for
			// onRequestPermissionsResult to resume.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	//load playlist from internal json file
	//max_age_millisecs is the maximum acceptable age of the saved file (pass 0 to always reload the local file)
	private void loadPlaylist(final long max_age_millisecs) {
		final Intent intent = new Intent("com.cyremex.newsongs.Audio547324.PlaylistManager.action.LOAD", null, Audio547324.this, Audio547324_PlaylistManager.class);
		intent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.FILENAME", "Audio547324_playlist.json");
		intent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}

	//show the track info dialog for the given item and its shoutcast info
	private void showTrackInfo(final AudioItem currentItem, final ShoutcastInfo currentInfo) {

		pendingTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The comparison is by reference: only the shared empty() instance counts as
					// having no station info; a track that is no live stream has none either.
					if (currentInfo != null && currentInfo != ShoutcastInfo.empty() && currentItem.type.isLiveStream()) {
						final String sep = System.getProperty("line.separator");
						trackInfoTitle = currentInfo.getSongTitle().length() > 0 ? (currentItem.title + sep + sep + currentInfo.getSongTitle()) : currentItem.title;
						// One line each, in this order: online or offline status (non-zero
						// streamStatus counts as online), current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(currentInfo.streamStatus != 0 ? com.cyremex.newsongs.R.string.metadata_status_online : com.cyremex.newsongs.R.string.metadata_status_offline) + sep + getString(com.cyremex.newsongs.R.string.metadata_current_listeners, currentInfo.currentListeners, currentInfo.uniqueListeners) + sep + getString(com.cyremex.newsongs.R.string.metadata_peak_listeners, currentInfo.peakListeners) + sep + getString(com.cyremex.newsongs.R.string.metadata_max_listeners, currentInfo.maxListeners) + sep + getString(com.cyremex.newsongs.R.string.metadata_bitrate, currentInfo.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come only from the fetched info and are blank without
					// it, which hides their sections in onPrepareDialog.
					trackInfoArtist = currentInfo != null ? currentInfo.artist : "";
					trackInfoAlbum = currentInfo != null ? currentInfo.album : "";
					trackInfoYear = currentInfo != null ? currentInfo.year : "";
					trackInfoDescription = currentItem.description;
					// New info always opens scrolled to the top; only a recreated dialog restores
					// a saved scroll position.
					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views only while it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(currentItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null string that differs from lastHtml; with lastHtml "a", the input "a"
	 * gives false and null gives false.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	//set repeat mode for current playlist
	private void setRepeatMode(final Playlist.RepeatMode repeatModePlaylist, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatModePlaylist);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatModePlaylist;
		}

		updateRepeatIndicator(repeatModePlaylist);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatModePlaylist.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	//set play mode for current playlist
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sharePlaylists = false;
				if (playlist != null && playlist.shuffleOrder != null) {
					if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
						audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						sharePlaylists = true;
					}
				}
				if (!sharePlaylists) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored; the toast is created once with empty text and then only
	 * its text is changed.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//update repeat mode icon
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(com.cyremex.newsongs.R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;

			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.cyremex.newsongs.R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	//update shuffle mode icon
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(com.cyremex.newsongs.R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = 0;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(com.cyremex.newsongs.R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A named preference file, separate from the activity-private getPreferences used for the list
	 * position, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.cyremex.newsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The fallbacks to the playlist, the service and finally OFF run only when getPrefs yields
	 * null; valueOf throws IllegalArgumentException instead of returning null when the stored name
	 * matches no constant.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	//fetch previously set playlist mode
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode pref_playListMode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			pref_playListMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (pref_playListMode == null) {
			if (playlist != null) {
				pref_playListMode = playlist.shuffleMode;
			} else if (audioService != null) {
				pref_playListMode = audioService.getShuffleMode();
			} else {
				pref_playListMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return pref_playListMode;
	}

	//store state of current playlist (first visible track, player state, current track)
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	//play track by index of playlist
	private void playTrack(final int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);

			final Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio547324.this, audioService.getClass());
			startIntent.putExtra("com.cyremex.newsongs.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// Clearing the cached title view makes the check in updatePlaybackUi refresh the title
			// from the service even though statusText already holds an older track name.
			trackTitleView = null;

			// A service reference without an active binding (after a disconnect) is re-bound, and
			// the connection callback then updates the UI; otherwise the UI is updated now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	//show the playlist in the list view and start any requested auto-play
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on a different list;
				// a service paused on this same list is left paused and keeps its track.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed whether or not it was played, so a later refresh
				// does not restart it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	//hand a loaded playlist to the audio service, keeping its current track selected
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		final Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.initDefaults();
			boolean samePlaylist = true;
			if (playlist != audioServicePlaylist) {
				if (playlist == null
						|| !ObjectUtils.equal(audioServicePlaylist.loadMode, playlist.loadMode)
						|| !ObjectUtils.equal(audioServicePlaylist.id, playlist.id)
						|| !ObjectUtils.equal(audioServicePlaylist.ownerClassName, playlist.ownerClassName)
						|| !ObjectUtils.equal(audioServicePlaylist.folder, playlist.folder)
						|| !ObjectUtils.equal(audioServicePlaylist.shuffleMode, playlist.shuffleMode)
						|| !ObjectUtils.equal(audioServicePlaylist.title, playlist.title)
						|| !ObjectUtils.equal(audioServicePlaylist.repeatMode, playlist.repeatMode)
						|| !ObjectUtils.equal(audioServicePlaylist.timestamp, playlist.timestamp)
						|| !ObjectUtils.equal(audioServicePlaylist.items, playlist.items)
						|| !ObjectUtils.equal(audioServicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
					samePlaylist = false;
				}
			}
			if (!samePlaylist) {
				if (!audioServicePlaylist.sameAs(newPlaylist)) {
					return;
				}
				// The service's index is kept only if that index still points at the item being
				// played; otherwise the playing item is searched for in the new list, first by
				// equals and then by case-insensitive uri.
				int currentTrack = audioServicePlaylist.getCurrentIndex();
				if (currentTrack == -1 || !AudioItem.same(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					currentTrack = -1;
					if (currentItem != null && newPlaylist.items != null) {
						final int count = newPlaylist.items.size();
						for (int i = 0; i < count; i++) {
							if (currentItem.equals(newPlaylist.items.get(i))) {
								currentTrack = i;
								break;
							}
						}
						// For example, a playing item with uri "A.mp3" and no equal item, while
						// the new list holds "a.mp3" at index 5, selects index 5; with no match
						// the index stays -1 and isValidIndex leaves the new list's selection
						// untouched.
						if (currentTrack == -1 && currentItem.uri != null) {
							for (int i = 0; i < count; i++) {
								if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
									currentTrack = i;
									break;
								}
							}
						}
					}
				}
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The new list takes over the service's player state so list rows show the real
			// playing or paused state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, com.cyremex.newsongs.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.cyremex.newsongs.R.string.audio_context_menu_title);
		}

		// Offered only when isPhone is true, matching the refusal in setAsSound.
		if (ringtoneEnabled && isPhone()) {
			menu.add(1, index, 0, com.cyremex.newsongs.R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, com.cyremex.newsongs.R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, 0, com.cyremex.newsongs.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, 0, com.cyremex.newsongs.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.cyremex.newsongs.R.string.Audio547324_activity_title);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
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
		return getResources().getStringArray(com.cyremex.newsongs.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//dialog result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				//back from the "write settings" permission screen
				if (canWriteSettings()) {
					if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
						requestRingtonePermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;

		if (view == null) {
			return;
		}

		id = view.getId();

		if (id == com.cyremex.newsongs.R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				final Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio547324.this, audioService.getClass());
				startIntent.putExtra("com.cyremex.newsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.cyremex.newsongs.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == com.cyremex.newsongs.R.id.pause) {

			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio547324.this, audioService.getClass()));
			}

		} else if (id == com.cyremex.newsongs.R.id.stop) {

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio547324.this, audioService.getClass()));
			}

		} else if (id == com.cyremex.newsongs.R.id.prev) {

			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio547324.this, audioService.getClass()));
			} else {

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio547324.this, com.cyremex.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == com.cyremex.newsongs.R.id.next) {
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, Audio547324.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio547324.this, com.cyremex.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == com.cyremex.newsongs.R.id.indicator_shuffle) {

			// The shuffle button toggles between the two modes based on the stored preference, not
			// on the playlist field.
			if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.cyremex.newsongs.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.cyremex.newsongs.R.string.audio_shuffle_is_off));
			}

		} else if (id == com.cyremex.newsongs.R.id.indicator_repeat) {

			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatModePref = getRepeatModePref();

			switch (repeatModePref) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.cyremex.newsongs.R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.cyremex.newsongs.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.cyremex.newsongs.R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == View.NO_ID) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			return true;

		// Shares plain text for the chosen track; a missing item or missing playlist shows an
		// error toast and no share sheet.
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				int messageResourceID;

				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						String listeningText = buildListeningText(item);
						if (listeningText.length() == 0) {
							listeningText = getString(com.cyremex.newsongs.R.string.listening_to, ActivityTitles.get(this, activityIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

					} else {
						messageResourceID = com.cyremex.newsongs.R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageResourceID, Toast.LENGTH_LONG).show();
					}
				} else {
					messageResourceID = com.cyremex.newsongs.R.string.error_no_playlist;
					Toast.makeText(this, messageResourceID, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		// Only stores the item and shows the progress dialog; the actual fetch starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case 6:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.type.isLiveStream();
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		// Download and then play: the PLAY intent carries the track index, playlist id, manager
		// action prefix, optional title and a PendingIntent that reloads the playlist file. Each
		// PendingIntent gets its own RequestCodes.next() code, because Android reuses an existing
		// PendingIntent for equal intents with the same code and the extras would then be shared.
		case 11:
			if (playlist != null) {
				final AudioItem download_item = playlist.getItem(index);
				if (download_item != null && download_item.isDownloadable() && !download_item.type.isLiveStream()) {

					final int intent_id = RequestCodes.next();
					final String item_title = download_item.title;
					final Intent playIntent = new Intent("com.cyremex.newsongs.audio.action.PLAY", null, Audio547324.this, AudioService.class);
					playIntent.putExtra("com.cyremex.newsongs.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.cyremex.newsongs.extra.PLAYER_TYPE", 0);
					playIntent.putExtra("com.cyremex.newsongs.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.cyremex.newsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio547324_PlaylistManager.getActionPrefix());
					if (item_title != null && !item_title.isEmpty()) {
						playIntent.putExtra("com.cyremex.newsongs.extra.TITLE", item_title);
					}

					final Intent loadIntent = Audio547324_PlaylistManager.createLoadIntent(Audio547324.this, "Audio547324_playlist.json");

					playIntent.putExtra("com.cyremex.newsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio547324.this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent startAutoPlayIntent = PendingIntent.getService(Audio547324.this, intent_id, playIntent, 0);
					if (startAutoPlayIntent != null) {
						// The bound cache service is called directly when available; otherwise a
						// DOWNLOAD intent starts it with the same uri, autoplay flag and
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(download_item.uri, false, true, startAutoPlayIntent);
						} else {
							final Intent downloadIntent = new Intent("com.cyremex.newsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cyremex.newsongs.extra.FROM_URI", download_item.uri);
							downloadIntent.putExtra("com.cyremex.newsongs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.cyremex.newsongs.extra.AUTOPLAY_INTENT", startAutoPlayIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(Audio547324.this, com.cyremex.newsongs.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Download without playing, through the bound service or a DOWNLOAD intent with AUTOPLAY
		// false; live streams and non-downloadable items are skipped.
		case 12:
			if (playlist != null) {
				final AudioItem dl_item = playlist.getItem(index);

				if (dl_item != null && dl_item.isDownloadable() && !dl_item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(dl_item.uri);
					} else {
						final Intent downloadIntent = new Intent("com.cyremex.newsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.cyremex.newsongs.extra.FROM_URI", dl_item.uri);
						downloadIntent.putExtra("com.cyremex.newsongs.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;

		// Cancelling needs the bound cache service to read the item's state, and is sent to
		// FileDownloader only for QUEUED or DOWNLOADING items, together with the current cache
		// file name and a timestamp.
		case 13:
			if (playlist != null && audioCacheService != null) {
				final AudioItem cancel_item = playlist.getItem(index);
				if (cancel_item != null) {
					final AudioCacheService cacheService = audioCacheService;
					final String uri = cancel_item.uri;
					if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
						final CacheItem.Status cacheState = cacheService.cacheMap.getState(uri);
						if (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING) {
							final Intent cancelIntent = new Intent("com.cyremex.newsongs.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.cyremex.newsongs.extra.FROM_URI", uri);
							cancelIntent.putExtra("com.cyremex.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.cyremex.newsongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
							cacheService.startService(cancelIntent);
						}
					}
				}
			}
			return true;

		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the pressed row is the current track of the playlist the
		// service is playing, so another list's playback is not touched.
		case 16:
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio547324.this, audioService.getClass());
				startService(pauseIntent);
			}
			return true;

		case 17:
			if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio547324.this, audioService.getClass());
				startService(stopIntent);
			}
			return true;

		// Restart from the beginning: the current track is also seeked to 0, the stored progress
		// is zeroed for any track, and the rows are redrawn only when the cache service was there
		// to record it.
		case 18:
			if (audioService != null && playlist != null) {
				boolean deletedCacheItem = false;
				if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						deletedCacheItem = true;
					}
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						deletedCacheItem = true;
					}
				}
				if (deletedCacheItem) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			if (playlist != null) {
				final AudioItem deleteItem = playlist.getItem(index);
				if (deleteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(deleteItem.uri);
					} else {
						final Intent deleteIntent = new Intent("com.cyremex.newsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.cyremex.newsongs.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.cyremex.newsongs.R.string.Audio547324_activity_title);

		ViewStub musicControlsStub = findViewById(com.cyremex.newsongs.R.id.music_controls);
		if (musicControlsStub != null) {
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// the stub's id.
			musicControlsStub.setLayoutResource(com.cyremex.newsongs.R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		//play button
		if (playButton == null) {
			playButton = findViewById(com.cyremex.newsongs.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		//pause button
		if (pauseButton == null) {
			pauseButton = findViewById(com.cyremex.newsongs.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		//previous button
		final ImageButton prevButton = findViewById(com.cyremex.newsongs.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		//next button
		final ImageButton nextButton = findViewById(com.cyremex.newsongs.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		//shuffle button
		final ImageButton shuffleButton = findViewById(com.cyremex.newsongs.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		//repeat button
		final ImageButton repeatButton = findViewById(com.cyremex.newsongs.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(com.cyremex.newsongs.R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is this class's position in activity_000_classes, whose entries lack the
		// package. For example, "Audio547324" matches as "com.cyremex.newsongs.Audio547324". It stays
		// -1 when no entry matches.
		if (activityIndex == -1) {
			final String[] activityClassNames = getResources().getStringArray(com.cyremex.newsongs.R.array.activity_000_classes);
			final String thisClassName = getClass().getName();
			final String prefix = getPackageName() + ".";

			int len = activityClassNames.length;
			for (int i = 0; i < len; i++) {
				if (thisClassName.equals(prefix + activityClassNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean startProgress = false;
		// A restored trackInfoItem means a fetch was running; the framework restores managed
		// dialogs, so onPrepareDialog starts the fetch again for that item.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title shown is put back so the controls are not blank until the service
			// reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated activity keeps its launching intent: its track was consumed by the first one.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain one is built here from four parallel string arrays with the stored modes and then
		// shown.
		if (!Audio547324_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved file up to one day old is taken. A max age of 0 forces a reload of
				// the local file; it is chosen when the track info dialog was showing or a fetch
				// was pending at save time.
				loadPlaylist(!showingTrackInfo && !startProgress ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio547324/playlist_989637_850642_547324";
				builder.origin = Playlist.Builder.Origin.RESOURCES;
				final Resources res = getResources();
				builder.setTracks(
					res.getStringArray(com.cyremex.newsongs.R.array.Audio547324_track_files),
					res.getStringArray(com.cyremex.newsongs.R.array.Audio547324_track_titles),
					res.getStringArray(com.cyremex.newsongs.R.array.Audio547324_track_descriptions),
					res.getStringArray(com.cyremex.newsongs.R.array.Audio547324_track_types)
				);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}
			if (Audio547324_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(com.cyremex.newsongs.R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no text colour is known yet, so the colours are derived from the toolbar theme
		// until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		if (color != -1) {
			swatchColor = color;

			final LinearLayout musicControls = findViewById(com.cyremex.newsongs.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	//apply the toolbar theme colors to the music controls
	private void applyToolbarTheme(final int textColor) {
		//text, icons
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.cyremex.newsongs.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				activeColor = ThemeUtils.getContrastColor(activeColor);
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.cyremex.newsongs.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(backgroundColor, activeColor);
		}

		ImageView imageView = findViewById(com.cyremex.newsongs.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.cyremex.newsongs.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(com.cyremex.newsongs.R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = findViewById(com.cyremex.newsongs.R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		imageView = findViewById(com.cyremex.newsongs.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.cyremex.newsongs.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.cyremex.newsongs.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.cyremex.newsongs.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(com.cyremex.newsongs.R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(com.cyremex.newsongs.R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(com.cyremex.newsongs.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(Audio547324.this);
			progressDialog.setMessage(getString(com.cyremex.newsongs.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the pending fetch and forgets the item, so a
			// later callback cannot open the info dialog for it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.cyremex.newsongs.R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(com.cyremex.newsongs.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.cyremex.newsongs.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.cyremex.newsongs.R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(com.cyremex.newsongs.R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.cyremex.newsongs.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(com.cyremex.newsongs.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case com.cyremex.newsongs.R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case com.cyremex.newsongs.R.id.goto_current_track:
			Toast.makeText(Audio547324.this, com.cyremex.newsongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case com.cyremex.newsongs.R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case com.cyremex.newsongs.R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case com.cyremex.newsongs.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case com.cyremex.newsongs.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case com.cyremex.newsongs.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// The text prefers the service's now-playing text plus the item uri for remote items,
		// falls back to the selected track of the local playlist, and finally to the activity
		// title.
		case com.cyremex.newsongs.R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.cyremex.newsongs.R.string.no_track))) {
					listeningText = getString(com.cyremex.newsongs.R.string.listening_to, nowPlayingText);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningText.length() == 0) {
				listeningText = getString(com.cyremex.newsongs.R.string.listening_to, ActivityTitles.get(this, activityIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			result = true;
			break;

		case com.cyremex.newsongs.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio547324.this, audioService.getClass()));
			}
			result = true;
			break;

		}

		return (!result) ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.cyremex.newsongs.R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(com.cyremex.newsongs.R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(com.cyremex.newsongs.R.id.artist_line);
				text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.cyremex.newsongs.R.id.album_heading);
				headingLine = trackInfoView.findViewById(com.cyremex.newsongs.R.id.album_line);
				text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.cyremex.newsongs.R.id.year_heading);
				headingLine = trackInfoView.findViewById(com.cyremex.newsongs.R.id.year_line);
				text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.cyremex.newsongs.R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(com.cyremex.newsongs.R.id.shoutcast_line);
				text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.cyremex.newsongs.R.id.description_heading);
				headingLine = trackInfoView.findViewById(com.cyremex.newsongs.R.id.description_line);
				text = trackInfoView.findViewById(com.cyremex.newsongs.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(com.cyremex.newsongs.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// laid out; scrolling at once would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream is fetched only when its uri differs from lastHtml; asking again
				// for the same stream shows the dialog with empty station info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfo(final ShoutcastInfo trackInfo, Exception error) {
								pendingTask = null;
								trackInfoItem = null;
								if (handler != null) {
									// A reply whose html is new is stored in lastHtml and shown;
									// otherwise empty info is shown, and showTrackInfo posts to
									// the main thread itself.
									if (isNewHtml(trackInfo.html)) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												lastHtml = trackInfo.html;
												showTrackInfo(item, trackInfo);
											}
										});
									} else {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}
							}
						};
						final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfo(final ShoutcastInfo trackInfo, Exception error) {
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, trackInfo);
									}
								});
							}
						}
					};
					// Asset tracks are opened from the APK assets, prefixed with the playlist
					// folder; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3". An
					// IOException ends the fetch and shows the dialog without metadata.
					if (item.isAsset()) {
						final AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callback);
						pendingTask = trackInfoTask;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor afd = getAssets().openFd(fileName);
							trackInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						final UrlTrackInfoTask trackInfoTask = new UrlTrackInfoTask(callback);
						pendingTask = trackInfoTask;
						trackInfoTask.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	//check the current shuffle and repeat options
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(com.cyremex.newsongs.R.id.shuffle_mode);
		if (item != null) {
			Menu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? com.cyremex.newsongs.R.id.shuffle_mode_off : com.cyremex.newsongs.R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(com.cyremex.newsongs.R.id.repeat_mode);
		if (item != null) {
			Menu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int repeatModeId = com.cyremex.newsongs.R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatModeId = com.cyremex.newsongs.R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeId = com.cyremex.newsongs.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = com.cyremex.newsongs.R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(repeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio547324_PlaylistManager.getStatus(Audio547324.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.cyremex.newsongs.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent serviceIntent = new Intent("com.cyremex.newsongs.audio.action.START", null, Audio547324.this, AudioService.class);
			serviceIntent.putExtra("com.cyremex.newsongs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBindRequested = true;
			final Intent cacheIntent = new Intent("com.cyremex.newsongs.AudioCache.action.START", null, Audio547324.this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.cyremex.newsongs.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.cyremex.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.cyremex.newsongs.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.cyremex.newsongs.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.cyremex.newsongs.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.cyremex.newsongs.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.cyremex.newsongs.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio547324_PlaylistManager.isSavingOrExpanding(Audio547324.this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that is still pending, or whose service disconnected, is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.cyremex.newsongs.R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, adds a space and
	 * the uri for remote items, falls back to the uri when there is no title, and wraps the result
	 * in listening_to. For example, title T, no artist, album B and year Y gives "T (B, Y)".
	 */
	private String buildListeningText(final AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		return getString(com.cyremex.newsongs.R.string.listening_to, s);
	}

	//store current playlist
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.cyremex.newsongs.Audio547324.PlaylistManager.action.SAVE", null, Audio547324.this, Audio547324_PlaylistManager.class);
		saveIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.FILENAME", "Audio547324_playlist.json");
		Audio547324_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	//display progress on the refresh action while the playlist loads
	private void showRefreshAction() {
		boolean startProgress = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	//hide progress on the refresh action when loading is complete
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	//expand the playlist from the track resources
	private void expandPlaylist() {
		final Intent loadIntent = new Intent("com.cyremex.newsongs.Audio547324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547324_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio547324/playlist_989637_850642_547324";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerClassName = getClass().getName();
		Audio547324_PlaylistManager.setSharedPlaylist(builder.build());
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.FILES_RES_ID", com.cyremex.newsongs.R.array.Audio547324_track_files);
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.TITLES_RES_ID", com.cyremex.newsongs.R.array.Audio547324_track_titles);
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.cyremex.newsongs.R.array.Audio547324_track_descriptions);
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.cyremex.newsongs.R.array.Audio547324_track_types);
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.FILENAME", "Audio547324_playlist.json");
		loadIntent.putExtra("com.cyremex.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		showRefreshAction();
	}

	/**
	 * statusText mirrors the title so it can be saved in instance state and compared with the
	 * no_track string by the receivers and updatePlaybackUi.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(com.cyremex.newsongs.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(com.cyremex.newsongs.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(com.cyremex.newsongs.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(com.cyremex.newsongs.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	//blink the current time while playback is paused
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * The view is made visible again so stopping during the invisible phase does not leave the
	 * time hidden; nothing happens while currentTimeView has not been looked up yet.
	 */
	private void stopProgressUpdates() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes RingtoneManager type constants, not the 1 to 3 codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int soundType) {
		int labelResourceID;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResourceID = com.cyremex.newsongs.R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			labelResourceID = com.cyremex.newsongs.R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			labelResourceID = com.cyremex.newsongs.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelResourceID);
	}

	//set the track as ringtone, notification or alarm sound
	private void setAsSound(final int trackIndex, final int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(com.cyremex.newsongs.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				// Live streams cannot be stored as a sound. A ringtone (code 1) is refused when
				// isPhone is false.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(com.cyremex.newsongs.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, com.cyremex.newsongs.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.cyremex.newsongs.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.cyremex.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.cyremex.newsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, com.cyremex.newsongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, com.cyremex.newsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	//receives playback broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlaybackActive()) {
				if ("com.cyremex.newsongs.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.cyremex.newsongs.extra.STATE");
					intent.getIntExtra("com.cyremex.newsongs.extra.PLAYER_TYPE", 0);

					// State.valueOf needs the STATE extra to hold a constant name; a null or
					// unknown value throws.
					switch (AudioService.State.valueOf(state)) {
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopProgressUpdates();
						if (statusText != null && !statusText.equals(getString(com.cyremex.newsongs.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Playing re-reads duration, position and title from the service and schedules
					// the progress ticks.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}

					// Rows are redrawn after every state change so the row markers follow the
					// player.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyremex.newsongs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.cyremex.newsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.cyremex.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track; while stopped, a real title is replaced by
					// blank unless the current title is already no_track. For example, statusText
					// "Song" with the service stopped makes any new text show as "".
					String nowPlayingText = intent.getStringExtra("com.cyremex.newsongs.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(com.cyremex.newsongs.R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(com.cyremex.newsongs.R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.cyremex.newsongs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.cyremex.newsongs.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.cyremex.newsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * True when the service holds a list sameAs ours, whether it is playing, paused or stopped.
	 */
	private boolean isPlaybackActive() {
		if (audioService != null) {
			if (playlist != null && playlist.sameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
	 */
	private boolean isPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package; the
	 * result returns as request code 50 to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(com.cyremex.newsongs.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyremex.newsongs"));
						startActivityForResult(intent, 50);		//request code 50 is handled in onActivityResult
						break;

					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	//the same click listener also handles the cancel button
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
		// The dialog is shown directly and not managed, so it is not recreated after rotation.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is requested and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean state) {
		state = state && isPlaybackActive();

		if (playButton == null) {
			playButton = findViewById(com.cyremex.newsongs.R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(state ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(com.cyremex.newsongs.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * With the service on this playlist and holding a track, it sets the seek range to the
	 * duration, shows position and duration (-1 shows "0:00"), and starts one-second ticks while
	 * playing; otherwise it disables the bar and resets times and title to the no-track state.
	 */
	private void updatePlaybackUi() {

		this.seekBar = findViewById(com.cyremex.newsongs.R.id.seekbar);
		if (this.seekBar != null) {
			if ((audioService != null) && isPlaybackActive()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached, no title is known,
					// or it shows no_track, so an error message set by a broadcast stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.cyremex.newsongs.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; the code's own setProgress calls also reach
						// this listener with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.cyremex.newsongs.R.string.no_track));
				stopProgressUpdates();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the bar and time once a second and reposts itself only while the service is playing,
	 * so the chain stops on pause, stop, or when onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.cyremex.newsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cyremex.newsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies: a load or expand adopts the shared playlist with the stored
	 * modes and syncs it to the service, a missing file triggers an expand, and an expand error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service exists and has no
				// list or a list sameAs the old one, so that only then does it receive the new
				// list below.
				final boolean playerUsesThisPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist));

				final Playlist.RepeatMode repeatModePlaylist = getRepeatModePref();
				final Playlist.ShuffleMode pref_playListMode = getShuffleModePref();

				final Playlist loadedPlaylist = Audio547324_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModePlaylist;	//pass repeat mode in playlist
					playlist.shuffleMode = pref_playListMode;	//pass shuffle mode in playlist
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					// The loaded list is written back so the file carries the current modes.
					savePlaylist();
					if (playerUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except there is no savePlaylist call, because
				// expandPlaylist already sets SAVE_AFTER_EXPANDING on the request, and the spinner
				// is hidden afterwards.
				final boolean playerUsesThisPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist));

				final Playlist.RepeatMode repeatModePlaylist = getRepeatModePref();
				final Playlist.ShuffleMode pref_playListMode = getShuffleModePref();

				final Playlist loadedPlaylist = Audio547324_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModePlaylist;	//pass repeat mode in playlist
					playlist.shuffleMode = pref_playListMode;	//pass shuffle mode in playlist
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					if (playerUsesThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cyremex.newsongs.Audio547324.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.cyremex.newsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws on a name that matches no constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

	//brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Audio547324 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				final String state = Environment.getExternalStorageState();
				final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				final boolean allowDownloads = DownloadPolicy.isAllowed();

				AudioItem currentItem = null;
				if (audioService != null) {
					boolean playerHasThisPlaylist = playlist.sameAs(audioService.getPlaylist());
					if (playerHasThisPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					final int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;

							boolean isCurrentItem = false;
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								// Uris are compared after normalizeUri and without case, so small
								// differences in spelling still find the playing item.
								isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}

							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								// An entry marked downloaded whose file is gone, or whose storage
								// is not mounted, is marked not stored; an entry in DOWNLOADED
								// state but not marked downloaded is marked stored if its file
								// exists, or reset to NONE otherwise.
								if (cacheItem.downloaded) {
									final boolean cacheFileExists = externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists();
									if (!cacheFileExists) {
										audioCacheService.setStored(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
										final boolean cacheFileExists = externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists();
										if (cacheFileExists) {
											audioCacheService.setStored(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}

								final CacheItem.Status cacheState = cacheItem.state;
								// Queued items start downloading here when DownloadPolicy allows
								// it, skipping live streams and non-downloadable items.
								if (allowDownloads && cacheState == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
									if (!playerHasThisPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The playing item gets STREAMING or PLAYING, or PAUSED, from the
							// service's actual state.
							if (playerHasThisPlaylist) {
								if (isCurrentItem) {
									if (audioService.isPlaying()) {
										audioCacheService.setStatus(url, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
										changed = true;
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, since there is no player
					// state to compare against.
					final int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;

							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									final boolean cacheFileExists = externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists();
									if (!cacheFileExists) {
										audioCacheService.setStored(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
										final boolean cacheFileExists = externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists();
										if (cacheFileExists) {
											audioCacheService.setStored(url, true);
										} else {
											audioCacheService.setStatus(url, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result) {
			// The rows are redrawn only when the task finished uncancelled and at least one cache
			// state changed.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
