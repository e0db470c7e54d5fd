/*
 * Shows one fixed playlist of audio tracks with player controls and a per-track context menu,
 * driving playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes all of
 * it, so service references and receivers are live only between those two calls. The playlist
 * either comes straight from resource arrays in onCreate or arrives asynchronously from
 * Audio482390_PlaylistManager, whose load, expand and save results return as broadcasts to
 * PlaylistManagerReceiver. Playback state flows the other way through AudioServiceReceiver, and a
 * CacheSyncTask reconciles each track's cache state whenever the playlist or the cache service
 * becomes available. Track info, sound setting and sharing are reached from the context menu, with
 * permission round trips held in pending request fields.
 */
package com.drasaren.Media.aghani.zaman;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio482390 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean startupEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last swatch colour from onToolbarSwatchReady, painted as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the moment bindService succeeds in onStart, not only once connected, so onStop
	 * unbinds a connection that is still pending.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The CacheSyncTask now running, if any; startCacheSync cancels it before starting a new one
	 * and onStop cancels it outright.
	 */
	private CacheSyncTask saveTask;
	/**
	 * The track info layout inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track info fields hold what dialog 2 shows; they are written to the saved-state bundle
	 * and read back in onCreate so the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched behind progress dialog 3; non-null only while a fetch
	 * is pending, and saved under GettingTrackInfo so onCreate knows a fetch was cut short.
	 */
	AudioItem trackInfoItem;
	/**
	 * The metadata fetch started by onPrepareDialog for dialog 3; cancelled when that dialog is
	 * cancelled and in onDestroy, and cleared once results are shown.
	 */
	MetadataTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; shouldFetchMetadata refuses this
	 * uri, so asking again for the same stream's info shows the dialog without another fetch. It
	 * also survives recreation through the saved-state bundle.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track arrays call for expansion through the playlist manager; the playlist is
	 * then loaded or expanded asynchronously, reloaded in onRestart and saved in onStop instead of
	 * being built from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both the service and the playlist are ready, checked
	 * in onServiceConnected and refreshPlaylistView, which clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu is built or when the menu has no refresh
	 * entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
	 * onCreate reads the saved value.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager audioBinding;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 stands for not yet resolved; onCreate replaces it with the app's default colour, which
	 * the share text uses to look up the app name.
	 */
	int themeColor = -1;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * step, -1 when none; they carry the request across the permission dialog and the system
	 * settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, which only swaps its text and shows it again.
	 */
	private Toast toast = null;
	/**
	 * Accent and dim colours for the player controls; applyThemeColors replaces these starting
	 * values from the toolbar theme or the swatch colour.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Flipped on each blink tick; true means the next tick shows the label.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
	 * both the service and playlist are ready and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Receives the AudioService once bound and reconciles the service's playlist with this
	 * activity's before applying any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder exposes the service through serviceReference; the result is tested for
			// null before use below.
			Audio482390.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio482390.this.serviceBound = true;
			// The controls are refreshed before reconciling, so the seek bar and buttons show the
			// service's state right away.
			Audio482390.this.updatePlayerUi();
			// A paused track of this playlist starts the time label blinking, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if (Audio482390.this.audioService != null && Audio482390.this.isPlayingThisPlaylist() && Audio482390.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio482390.this.blinkCurrentTime();
			}
			if (Audio482390.this.playlist != null && Audio482390.this.audioService != null) {
				Playlist servicePlaylist = Audio482390.this.audioService.getPlaylist();
				// A service already holding the same playlist keeps it and the activity adopts the
				// service's instance, so its current index and player state show in the list; a
				// non-empty service playlist of another identity is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio482390.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio482390.this.playlist = servicePlaylist;
						Audio482390.this.audioService.errorCount = 0;
						Audio482390.this.audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio482390.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// With no playlist in the service, or an empty one, this activity's playlist
					// is handed over; the error count and auto-resume are reset as on every
					// hand-over here.
					Audio482390.this.audioService.setPlaylist(Audio482390.this.playlist);
					Audio482390.this.audioService.errorCount = 0;
					Audio482390.this.audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0; both flags are consumed so a later reconnect does not replay.
				if (Audio482390.this.autoPlayTrack >= 0) {
					Audio482390.this.playTrackAt(Audio482390.this.autoPlayTrack);
					Audio482390.this.autoPlayTrack = -1;
					Audio482390.this.autoPlayPending = false;
				}
				else if (Audio482390.this.autoPlayPending) {
					Audio482390.this.playTrackAt(0);
					Audio482390.this.autoPlayPending = false;
				}
			}
			// Mode icons come from saved preferences, so they are right even when no playlist has
			// loaded yet.
			Audio482390.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			Audio482390.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The shared cache file is selected first, then mergeAndDelete receives the activity's
			// own cache file name, and only after both does the sync read cache states for the
			// playlist.
			Audio482390.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio482390.this.cacheBound = true;
			Audio482390.this.audioCacheService.selectCache("audio_cache.dat");
			Audio482390.this.audioCacheService.mergeAndDelete("Audio482390_cache.dat");
			Audio482390.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio482390.this.cacheBound = false;
			// Dropping the references makes isCachedFileAvailable, the context menu and the sync
			// treat the cache as absent.
			Audio482390.this.audioBinding = null;
			Audio482390.this.audioCacheService = null;
		}
	};
	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The label is looked up lazily and may not exist yet, so a tick before the first
			// lookup does nothing.
			if (Audio482390.this.currentTimeView != null) {
				TextView view;
				int visibility;
				// blinkState true selects 0 (VISIBLE) and false selects 4 (INVISIBLE), which keeps
				// the label's space so the controls do not shift; each tick then flips the state.
				if (Audio482390.this.blinkState) {
					view = Audio482390.this.currentTimeView;
					visibility = 0;
				}
				else {
					view = Audio482390.this.currentTimeView;
					visibility = 4;
				}
				view.setVisibility(visibility);
				Audio482390.this.blinkState = !Audio482390.this.blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time label, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop; updatePlayerUi starts
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio482390.this.audioService != null) {
				if (Audio482390.this.progressBar != null) {
					int position = Audio482390.this.audioService.getPosition();
					// -1 marks no known position; the bar still receives it but the label reads
					// 0:00.
					if (position != -1) {
						Audio482390.this.progressBar.setProgress(position);
						Audio482390.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio482390.this.progressBar.setProgress(position);
						Audio482390.this.setCurrentTimeText("0:00");
					}
					if (Audio482390.this.audioService.isPlaying()) {
						// Posting through the seek bar ties the loop to that view; onStop nulls
						// the field, so a tick after that finds no bar and does not repost.
						Audio482390.this.progressBar.postDelayed(Audio482390.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track: the title with any artist, album and year in
	 * parentheses, the uri appended for remote items, or the uri alone when there is no title, all
	 * wrapped in the listening_to string. For example title Song, no artist, album Best, year 1999
	 * gives "Song (Best, 1999)"; artist Ann and year 1999 only gives "Song (Ann, 1999)".
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists; a title with none
				// stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						// Without artist or album only the year goes inside, giving "Song (1999)".
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote tracks get their uri after a space, so the shared text carries a link to
				// the track.
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// A null item or one with neither title nor uri still yields the listening_to string, with
		// an empty argument.
		return getString(R.string.listening_to, text);
	}

	// Sets a ringtone, notification or alarm sound once storage permission is granted
	private void requestSetSound(int requestType, int trackIndex) {
		// The request is recorded first so the dialog callbacks and onRequestPermissionsResult,
		// which arrive later, know which sound and track to set.
		this.pendingRequestType = requestType;
		this.pendingRequestTrack = trackIndex;
		// A result other than 0 (PERMISSION_GRANTED) means storage writes are not yet allowed.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system says a rationale is due, this activity's own explanation dialog runs
			// first and only its OK button (-1) requests the permission; Cancel (-2), any other
			// button or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case -2: {
								Audio482390.this.pendingRequestType = -1;
								Audio482390.this.pendingRequestTrack = -1;
								return;
							}
							case -1:
								// The request type doubles as the permission request code, so
								// onRequestPermissionsResult can switch on 1, 2 or 3 to pick the
								// sound.
								ActivityCompat.requestPermissions(Audio482390.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio482390.this.pendingRequestType);
								return;
							default: {
								Audio482390.this.pendingRequestType = -1;
								Audio482390.this.pendingRequestTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio482390.this.pendingRequestType = -1;
						Audio482390.this.pendingRequestTrack = -1;
					}
				});
				return;
			}
			// No rationale needed: the system prompt is shown directly and its answer returns to
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Permission already held: request types map to sound types 1 ringtone, 2 notification
		// and, for 3, type 4 alarm, the codes getSoundTypeName accepts.
		switch (requestType) {
			case 1:
				setSound(trackIndex, 1);
				break;
			case 2:
				setSound(trackIndex, 2);
				break;
			case 3:
				setSound(trackIndex, 4);
				break;
			default:
				break;
		}
		// Cleared after dispatch so a later onActivityResult does not replay this request.
		this.pendingRequestType = -1;
		this.pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON no older than maxAge milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
	 * triggering expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.LOAD", null, this, Audio482390_PlaylistManager.class);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482390_playlist.json");
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. With real metadata the title becomes the item
	 * title, a blank line and the current song, and the stream block lists status, listeners,
	 * peak, maximum and bitrate, one per line; with null or the empty instance both fall back to
	 * the plain title and an empty block. Artist, album and year are always blanked because a
	 * stream supplies none here.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcast;
		// Compared by identity with StreamMetadata.empty(), the value onPrepareDialog passes when
		// no fetch is made.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String property = System.getProperty("line.separator");
			// A song title of length 0 leaves the title alone, so no trailing blank line appears.
			this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + property + property + metadata.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Result path for stream metadata: the work is posted to the handler so the dialogs are
	 * swapped on the main thread whatever thread the fetch callback runs on. The pending fields
	 * are cleared first so a state save from now on does not restore an interrupted fetch.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		this.pendingTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the managed progress dialog, so it is not brought back
					// when the activity restores its dialogs.
					Audio482390.this.removeDialog(3);
					Audio482390.this.setTrackInfo(audioItem, metadata);
					Audio482390.this.trackInfoScrollY = 0;
					Audio482390.this.showingTrackInfo = true;
					Audio482390.this.showDialog(2);
					// An empty result for a fetchable uri is remembered in lastFailedUrl, so the
					// next request for this stream skips the fetch.
					if ((metadata == null || metadata == StreamMetadata.empty()) && Audio482390.this.shouldFetchMetadata(audioItem.uri)) {
						Audio482390.this.lastFailedUrl = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode draw the shuffle icon in the dim colour; SHUFFLE keeps the
	 * current drawable and tints it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.dimColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows text as a toast when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// Selecting SHUFFLE reorders at once; SEQUENTIAL only sets the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service copy is reshuffled only when there is no local playlist or matches() is
			// false for it; when they match, the local shuffle above is all that runs.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				// Stored by enum name; getSavedShuffleMode reads it back with valueOf, so a
				// renamed constant would make an old saved value throw.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF draws the plain repeat icon dim, ONE_TRACK the repeat-one icon in the accent, ALL_TRACKS
	 * the plain icon in the accent; unknown modes fall back to dim.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.dimColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, refreshes the icon and stores
	 * the mode under REPEAT_MODE; the options menu passes null text, so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by which, -1 for OK and -2 for
	 * Cancel; back or a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing this activity's playlist; in any other case
	 * play shows, so another playlist's playback never offers pause here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		}
		else {
			showPause = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A cached file counts as present only with a bound cache service, a non-empty name, and a
	 * file at the path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService cacheService = this.audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null uri or the uri that last gave empty metadata.
	 */
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Used when Settings.System.canWrite is false. OK (-1) opens the system screen for this
	 * package with request code 50, which onActivityResult matches to resume; Cancel, any other
	 * button or dismissal drops the pending request.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case -2: {
						Audio482390.this.pendingRequestType = -1;
						Audio482390.this.pendingRequestTrack = -1;
						return;
					}
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
						Audio482390.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio482390.this.pendingRequestType = -1;
						Audio482390.this.pendingRequestTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio482390.this.pendingRequestType = -1;
				Audio482390.this.pendingRequestTrack = -1;
			}
		});
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	private void mergePlaylist(Playlist newPlaylist) {
		// The new playlist reaches the service below in every case but one: the service holds a
		// playlist that neither matches the current one nor shares the new one's identity, and
		// then it keeps playing that one untouched.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when its item is the service's
					// current item; otherwise the current item is looked up in the new playlist
					// with indexOf and then by uri, so playback keeps its place when tracks moved.
					// For example a current item now at position 5 gives index 5 even if the old
					// index was 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state so the rows can show playback
				// as it stands.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service has no playlist, which simply gives it the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Derives the control colours and paints the player bar. A color of -1 asks for the foreground
	 * colour of the toolbar theme as accent, keeping the previous accent if the theme attribute is
	 * missing; the dim colour is the theme's inactive version of the accent, or the accent itself
	 * without a toolbar theme. Transport buttons and the time and title labels take the accent,
	 * the shuffle and repeat indicators the dim colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
				this.accentColor = color;
			}
		}
		else {
			this.accentColor = color;
		}
		this.dimColor = this.accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Validates, then hands the track to SetRingtoneService, whose outcome comes back as a
	 * broadcast. Checks run in order: external storage mounted, playlist present, index valid,
	 * track not a live stream, and for ringtones a device with telephony, each failure ending in a
	 * long toast. soundType must be 1, 2 or 4, since getSoundTypeName, used in the messages,
	 * throws for anything else.
	 */
	private void setSound(int trackIndex, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones (type 1) are refused when hasTelephony is false, matching the
					// context menu, which hides that entry on such devices.
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
					// The playlist folder goes along with the item; onPrepareDialog joins the same
					// folder and uri to open asset tracks.
					intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of one track. The track must exist in the adapter and a service must be
	 * referenced; the playlist is handed over and a play intent carrying TRACK_INDEX is sent with
	 * startService, so the service keeps running apart from the binding. If the binding is gone it
	 * is renewed with the same intent and onServiceConnected refreshes the controls; otherwise
	 * they refresh at once.
	 */
	private void playTrackAt(int trackIndex) {
		if (this.playlist != null) {
			// The playlist's current index moves even when playback cannot start below.
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlayerUi treat the title as unset and
			// load the new now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; request type 3
	 * is not a sound type here and would throw IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is stored before the view lookup, so the title survives recreation even when the
	 * controls are missing.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it to the JSON file afterwards. The empty playlist set as the manager's current one
	 * carries the id, saved modes and owner class; the PLAYLIST_EXPANDED broadcast brings the
	 * result back. The refresh spinner runs until that broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482390_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio482390/playlist_909424_794654_482390";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The shell playlist is set before startService, so it is in place by the time the manager
		// handles the intent.
		Audio482390_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482390_track_files);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482390_track_titles);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482390_track_descriptions);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482390_track_types);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482390_playlist.json");
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist: the adapter is created once and later only given the new
	 * playlist, then the cache sync runs, the saved scroll position is restored and any pending
	 * auto-play starts. Before onCreate sets recyclerView this does nothing.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482390));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		startCacheSync();
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			// listIndex is what savePlaylistPosition stored, 0 when absent.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist; && binds before ||, so a paused track of this same playlist is not
				// restarted. The requested track is consumed either way.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play nothing more is done.
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file rather than this activity's getPreferences file, holding the repeat
	 * and shuffle modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; the playlist, service and OFF fallbacks below apply
	 * only if no preferences object comes back. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences audioPreferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (audioPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rules as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences audioPreferences = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (audioPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible (-1), plus the playlist's
	 * player state and current index, into this activity's preferences; called on pause and before
	 * a refresh so refreshPlaylistView can scroll back.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The gate for most playback UI: true only with a service whose playlist is the same playlist
	 * as this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only phone type 0 (PHONE_TYPE_NONE)
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Puts the progress spinner on the refresh item; before the menu exists the request is
	 * remembered and replayed in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	/**
	 * Looks the seek bar up again when needed, because onStop clears it.
	 */
	private void resetProgress() {
		if (this.progressBar == null) {
			this.progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the remembered request, so a menu built later does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, time labels, title and buttons in line with the service, looking the
	 * bar up afresh each call because onStop clears it. When the service plays this playlist and a
	 * track is loaded, the bar's maximum is the duration and the progress loop starts if playing;
	 * when another playlist or none is playing, everything resets to 0:00 and the no_track title.
	 */
	private void updatePlayerUi() {
		this.progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.progressBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.progressBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					this.progressBar.setMax(this.audioService.getDuration());
					// The service's text replaces the title only when no title view is cached yet
					// or the title reads no_track, so an error message or stream text already
					// showing is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					String text;
					if (position != -1) {
						this.progressBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						this.progressBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = this.audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.progressBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.progressBar.setProgress(0);
				}
				// A new listener is set on each call. A user drag seeks only while the service
				// plays this playlist, but the label follows the thumb in every case.
				this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio482390.this.audioService != null) {
							if (Audio482390.this.isPlayingThisPlaylist()) {
								Audio482390.this.audioService.seekTo(progress);
							}
							Audio482390.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// Not playing this playlist: the bar is disabled and cleared, and the list is told its
			// data changed so rows redraw.
			this.progressBar.setEnabled(false);
			this.progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopStatusBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent is sent, so
	 * it is there when the manager writes the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.SAVE", null, this, Audio482390_PlaylistManager.class);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482390_playlist.json");
		Audio482390_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Blinking marks the paused state; stopStatusBlink stops it and leaves the label visible.
	 */
	private void blinkCurrentTime() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopStatusBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the saved preferences rather than the playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// With no playlist or an index out of range no entries are added.
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Menu group ids carry the action and item ids carry the track index;
				// onContextItemSelected decodes both, 6 being track info, 1 to 4 ringtone,
				// notification, alarm and share, 11 to 13 and 19 the cache's, 14 to 18 playback.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, the same test setSound applies.
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// The cache entries, by what the cache holds for the track
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				// Without a bound cache service CacheItem.empty() is consulted instead; the group
				// 11 and 12 handlers then reach the cache through intents.
				CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				if (cacheItem.downloaded) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
			// The playback entries, each where its handler acts: pause and stop on this list's
			// current track only, reset also on a track the cache holds
			boolean isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
			// Play is offered whenever a service is referenced, unless this row is the one playing
			// now.
			if (this.audioService != null && !(isCurrentTrack && this.audioService.isPlaying())) {
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
			}
			if (isCurrentTrack && this.audioService.isPlaying()) {
				menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
				menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			}
			// Reset is offered for the current track, or for any track the cache has an entry for.
			if (isCurrentTrack || (this.audioService != null && this.audioCacheService != null && this.audioCacheService.containsItem(this.playlist.getUri(trackIndex)))) {
				menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482390_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
	 * If the grant is now held and a request is pending, the flow resumes with requestSetSound,
	 * which checks storage permission next; otherwise the request is dropped. super always sees
	 * the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
					requestSetSound(this.pendingRequestType, this.pendingRequestTrack);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
	 * drive the service only when it plays this playlist; otherwise they just move the local
	 * cursor and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.errorCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return;
				}
			}
			else {
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					// Shuffle toggles from the saved mode, not the playlist's field, so it agrees
					// with the icon.
					if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
					// with its toast.
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Carries out a context menu choice built by onCreateTrackMenu, the group id naming the action
	 * and the item id the track index. Every recognised group returns true even when its checks
	 * fail; only an item id of -1 or an unrecognised group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean updated = false;
				groups: switch (groupId) {
					case 1:
						if (this.ringtoneMenuEnabled) {
							// The write-settings grant comes first; onActivityResult then resumes
							// with requestSetSound, which checks storage permission.
							if (canWriteSettings()) {
								requestSetSound(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestSetSound(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestSetSound(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.shareMenuEnabled) {
							if (this.playlist != null) {
								AudioItem selected = this.playlist.getItem(itemId);
								if (selected != null) {
									String text = getNowPlayingText(selected);
									// Falls back to the listening_to text with the app name when
									// the track text is empty.
									String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						Intent downloadIntent;
						Intent serviceIntent;
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
										// Download and play: a play PendingIntent for AudioService
										// carries the track index, playlist id, manager prefix,
										// title and a nested PendingIntent for the manager's load
										// intent on the playlist file, and goes to the cache
										// download as its autoplay intent. Distinct request codes
										// from IdGenerator.next keep each PendingIntent from
										// matching an existing one with older extras, since extras
										// do not count when PendingIntents are compared.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = selected.title;
										Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio482390_PlaylistManager.getPrefsFilename());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
										}
										Intent loadIntent = Audio482390_PlaylistManager.createLoadIntent(this, "Audio482390_playlist.json");
										playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// With a bound cache service the download goes through
											// it directly; otherwise a DOWNLOAD intent with
											// AUTOPLAY set starts AudioCacheService. Both break to
											// the tail that returns true.
											if (this.audioCacheService != null) {
												this.audioCacheService.download(selected.uri, false, true, service);
												break;
											}
											Intent cacheIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", selected.uri);
											cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", service);
											startService(cacheIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
										// Plain download without autoplay; with no bound cache
										// service an intent with AUTOPLAY false is sent instead.
										if (this.audioCacheService != null) {
											this.audioCacheService.downloadFile(selected.uri);
											return true;
										}
										downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								// Cancel needs a bound cache service; without one the choice does
								// nothing.
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										this.audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								// Groups 14 and 15 both play the chosen track.
								playTrackAt(itemId);
								break;
							case 16:
								// Pause and stop act only on the current track of the playlist the
								// service is playing; the error count and auto-resume are reset
								// first.
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.errorCount = 0;
									this.audioService.setAutoResume(false);
									serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
									startService(serviceIntent);
									return true;
								}
								break groups;
							case 17:
								if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.errorCount = 0;
									this.audioService.setAutoResume(false);
									serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									startService(serviceIntent);
									return true;
								}
								break groups;
							case 18:
								// Reset position: the current track is rewound in the service and
								// its cache progress zeroed; any other track only has its stored
								// cache progress zeroed, which needs the cache service. The list
								// redraws when anything changed.
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.errorCount = 0;
										this.audioService.setAutoResume(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
										}
										updated = true;
									}
									else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
										updated = true;
									}
									if (updated) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										if (this.audioCacheService != null) {
											// Delete goes through the bound cache service or,
											// without one, a DELETE intent.
											this.audioCacheService.deleteCache(selected.uri);
											return true;
										}
										downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", selected.uri);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (this.playlist != null) {
				// Track info: the item is stored and progress dialog 3 shown, whose
				// onPrepareDialog starts the fetch.
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					this.trackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, restores saved state and decides where the playlist comes from. When the
	 * manager is idle, an expandable playlist is loaded asynchronously from its file, while a
	 * fixed one is built from the resource arrays and shown at once; when the manager is still
	 * busy, its broadcast delivers the playlist later. Services and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio482390_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) leaves the inflated root with the id from its own layout rather than
			// giving it a new one.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppTheme.getDefaultColor(this);
		}
		boolean showingTrackInfo;
		// A restored trackInfoItem means a fetch was interrupted, so the local flag counts track
		// info as showing even when the dialog was not up yet.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastFailedUrl = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// Spinner and refresh entry states are restored so onCreateOptionsMenu rebuilds the
			// menu as it was.
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The track named here plays once the service connects or the playlist is shown; -1
			// means none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Audio482390_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482390_track_types, R.array.Audio482390_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Normally a saved file up to 86400000 ms (one day) old is accepted; while track
				// info is showing or being fetched 0 is passed instead.
				loadPlaylistFromCache(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else {
				// Fixed playlist: built synchronously with the saved modes and shown at once, with
				// no manager broadcast to wait for.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio482390/playlist_909424_794654_482390";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio482390_track_files, R.array.Audio482390_track_titles, R.array.Audio482390_track_descriptions, R.array.Audio482390_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (bundle == null) {
				// Without saved state the expandable flag is recomputed; with it, the restored
				// flag stands.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482390_track_types, R.array.Audio482390_track_files);
			}
			if (Audio482390_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume here.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info from trackInfoView; its OK or cancel clears showingTrackInfo so it
	 * is not shown again after recreation. Dialog 3 is the indeterminate progress shown while
	 * fetching.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio482390.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio482390.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the pending fetch and clears its fields, then removes the
				// managed dialog so it is not restored.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio482390.this.pendingTask != null) {
							Audio482390.this.pendingTask.cancel(true);
							Audio482390.this.pendingTask = null;
							Audio482390.this.trackInfoItem = null;
							Audio482390.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu. Share is shown always as an action (2) when sharing is on, and
	 * refresh is kept only when needRefreshAction is set, restarting a spinner asked for before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running fetch is cancelled and the service reference dropped as the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions; entries that leave handled false are also offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The list position is saved first so refreshPlaylistView can restore it when the
				// expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text with a remote uri appended;
				// without a loaded track it describes the playlist's current item; failing both,
				// the app name.
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries apply the mode and then still go to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills a managed dialog before it shows. For dialog 2 each section, artist, album, year,
	 * stream status and description, is shown with its heading and line only when its text is
	 * non-empty, and the scroll offset is applied in a posted runnable after layout. For dialog 3
	 * the fetch that suits the track's kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio482390.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch stream metadata unless this uri already gave nothing, in
				// which case the info shows at once from the track alone.
				if (audioItem.type.isLiveStream()) {
					if (shouldFetchMetadata(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						MetadataCallback streamListener = new MetadataCallback() {
							@Override
							public void onResult(StreamMetadata metadata) {
								Audio482390.this.showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
						this.pendingTask = streamTask;
						// The result goes to showTrackInfo, which swaps the progress dialog for
						// dialog 2.
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				this.trackInfoItem = audioItem;
				TrackInfoListener tagListener = new TrackInfoListener() {
					// A file gives its tags, not a stream status: they fill the artist, album and
					// year rows, blank when the file could not be read.
					@Override
					public void onTrackInfo(TrackInfo info) {
						Audio482390.this.pendingTask = null;
						Audio482390.this.trackInfoItem = null;
						Audio482390.this.removeDialog(3);
						Audio482390.this.trackInfoTitle = audioItem.title;
						Audio482390.this.trackInfoArtist = info != null ? info.artist : "";
						Audio482390.this.trackInfoAlbum = info != null ? info.album : "";
						Audio482390.this.trackInfoYear = info != null ? info.year : "";
						Audio482390.this.trackInfoShoutcast = "";
						Audio482390.this.trackInfoDescription = audioItem.description;
						Audio482390.this.trackInfoScrollY = 0;
						Audio482390.this.showingTrackInfo = true;
						Audio482390.this.showDialog(2);
					}
				};
				// Asset tracks are opened from the app's assets under the playlist folder, for
				// example folder music and uri a.mp3 give music/a.mp3; other tracks have their
				// tags read from the uri.
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					this.pendingTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// An asset that cannot be opened ends the request: the pending fields are
						// cleared and the progress dialog removal is posted, so it runs after this
						// prepare call returns.
						e.printStackTrace();
						this.pendingTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio482390.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				LocalMetadataTask urlTask = new LocalMetadataTask(tagListener);
				this.pendingTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to fetch the progress dialog is removed on a later turn of the main
			// loop.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio482390.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the request type from requestSetSound; grantResults[0] of 0 means
	 * granted, and an empty array, as on an interrupted request, sets nothing. Type 3 maps to
	 * sound type 4. Pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.pendingRequestTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.pendingRequestTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.pendingRequestTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingRequestTrack = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed from the manager's stored
	 * status: EXPANDED means expand again, SAVED means reload the file if under a day old; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio482390_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info, refresh and title state that onCreate reads back; the dialog's scroll
	 * offset is read from the live view only while the dialog is showing, else none is stored and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		// The failed uri survives so a restored activity also skips the empty fetch.
		bundle.putString("LastBad7Html", this.lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services, registers the receivers and then refreshes the controls. The audio
	 * service is bound with a START action and BIND_AUTO_CREATE so it is created if needed, and
	 * the flags keep a bind already made from being repeated. All three receivers go through
	 * LocalBroadcastManager, so only broadcasts sent within this process reach them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's own result, so a failed bind leaves it false and the next
		// onStart tries again.
		if (!this.cacheBound) {
			this.cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter3 = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
	 * sync, unbinds both services, unregisters the receivers, forgets views that will be looked up
	 * again, and stops the blink and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since that run writes the file itself.
		if (this.playlistExpandable && !Audio482390_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (this.saveTask != null) {
			this.saveTask.cancel(true);
			this.saveTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.progressBar = null;
		stopStatusBlink();
		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the bar background alone; the control colour goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this
	 * activity's, takes the saved repeat and shuffle modes, is merged with what the service is
	 * playing and shown; a missing file leads to an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean usePlaylist = true;
			if ("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// usePlaylist is false without a service, or when the service holds a playlist
				// other than the one this activity had before the replacement below; a service
				// with no playlist still receives it.
				if (Audio482390.this.audioService == null || Audio482390.this.audioService.getPlaylist() != null && !Audio482390.this.audioService.getPlaylist().isSamePlaylist(Audio482390.this.playlist)) {
					usePlaylist = false;
				}
				Playlist.RepeatMode savedRepeatMode = Audio482390.this.getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = Audio482390.this.getSavedShuffleMode();
				Playlist loaded = Audio482390_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio482390.this.playlist = loaded;
					Audio482390.this.playlist.repeatMode = savedRepeatMode;
					Audio482390.this.playlist.shuffleMode = savedShuffleMode;
					Audio482390.this.mergePlaylist(Audio482390.this.playlist);
					Audio482390.this.refreshPlaylistView();
					Audio482390.this.updateModeIcons();
					// The loaded playlist is written back through savePlaylistFile after merging.
					Audio482390.this.savePlaylistFile();
					// Reached only with a service present, since usePlaylist is false without one.
					if (usePlaylist) {
						Audio482390.this.audioService.setPlaylist(Audio482390.this.playlist);
						Audio482390.this.audioService.errorCount = 0;
					}
					Audio482390.this.updatePlayerUi();
					// As in onServiceConnected, a paused track of this playlist starts the blink.
					if (Audio482390.this.audioService != null && Audio482390.this.isPlayingThisPlaylist() && Audio482390.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio482390.this.blinkCurrentTime();
					}
				}
				return;
			}
			if ("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio482390.this.expandPlaylist();
				return;
			}
			if ("com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a loaded playlist; no save follows because the expand intent
				// already asked for one.
				if (Audio482390.this.audioService == null || Audio482390.this.audioService.getPlaylist() != null && !Audio482390.this.audioService.getPlaylist().isSamePlaylist(Audio482390.this.playlist)) {
					usePlaylist = false;
				}
				Playlist.RepeatMode savedRepeatMode = Audio482390.this.getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = Audio482390.this.getSavedShuffleMode();
				Playlist expanded = Audio482390_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio482390.this.playlist = expanded;
					Audio482390.this.playlist.repeatMode = savedRepeatMode;
					Audio482390.this.playlist.shuffleMode = savedShuffleMode;
					Audio482390.this.mergePlaylist(Audio482390.this.playlist);
					Audio482390.this.refreshPlaylistView();
					Audio482390.this.updateModeIcons();
					if (usePlaylist) {
						Audio482390.this.audioService.setPlaylist(Audio482390.this.playlist);
						Audio482390.this.audioService.errorCount = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				Audio482390.this.stopRefreshAnimation();
				return;
			}
			// Of the remaining actions only ERROR is examined, and only an ERROR_EXPANDING status
			// changes anything.
			if (!"com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio482390.this.stopRefreshAnimation();
							return;
						default:
							return;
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

	/**
	 * Applies AudioService broadcasts to the player bar, ignoring all of them unless the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio482390.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
				intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
				// Preparing shows pause at once and zeroes the bar; Stopped resets and blanks a
				// real title; Playing rebuilds the whole bar, restarting the progress loop; Paused
				// shows play and starts the blink.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
					case Preparing:
						if (Audio482390.this.audioService != null) {
							Audio482390.this.setTrackTitle(Audio482390.this.audioService.getNowPlayingText());
						}
						Audio482390.this.updatePlayPauseButtons(true);
						Audio482390.this.stopStatusBlink();
						if (Audio482390.this.progressBar != null) {
							Audio482390.this.progressBar.setProgress(0);
						}
						Audio482390.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						Audio482390.this.resetProgress();
						Audio482390.this.updatePlayPauseButtons(false);
						Audio482390.this.stopStatusBlink();
						// A shown no_track title is kept; any other title is blanked.
						if (Audio482390.this.statusText != null && !Audio482390.this.statusText.equals(Audio482390.this.getString(R.string.no_track))) {
							Audio482390.this.setTrackTitle("");
						}
						break;
					case Playing: {
						Audio482390.this.updatePlayerUi();
						Audio482390.this.updatePlayPauseButtons(true);
						Audio482390.this.stopStatusBlink();
						break;
					}
					case Paused:
						Audio482390.this.updatePlayPauseButtons(false);
						Audio482390.this.blinkCurrentTime();
						break;
					default:
						break;
				}
				// The list redraws after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = Audio482390.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio482390.this.progressBar != null) {
					// Position from SEEK_POSITION, 0 when missing.
					int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
					Audio482390.this.progressBar.setProgress(position);
					Audio482390.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; new text arriving while stopped with a real title
				// showing is replaced by a blank.
				if (stringExtra != null && stringExtra.length() != 0) {
					if (Audio482390.this.audioService != null && Audio482390.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio482390.this.statusText != null && !Audio482390.this.statusText.equals(Audio482390.this.getString(R.string.no_track))) {
						stringExtra = "";
					}
				}
				else {
					stringExtra = Audio482390.this.getString(R.string.no_track);
				}
				Audio482390.this.setTrackTitle(stringExtra);
				return;
			}
			// An ERROR broadcast shows its message in the title.
			if (!"com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action) && "com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
				if (stringExtra != null) {
					Audio482390.this.setTrackTitle(stringExtra);
				}
			}
		}
	}

	// Runs a fresh CacheSyncTask once both the playlist and the cache service are there
	private void startCacheSync() {
		// Needs both; the cache connection and refreshPlaylistView each call this, so whichever of
		// the two arrives second starts the sync.
		if (this.playlist != null && this.audioCacheService != null) {
			if (this.saveTask != null) {
				this.saveTask.cancel(true);
			}
			this.saveTask = new CacheSyncTask();
			// The activity is set before execute so doInBackground can read its playlist and
			// services.
			this.saveTask.activity = this;
			this.saveTask.execute();
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		Audio482390 activity;

		/**
		 * Walks every track until cancelled and returns whether any cache state changed. With a
		 * service it also marks the current track PLAYING, STREAMING or PAUSED and sets a PLAYING
		 * or STREAMING state on other tracks to STOPPED; without one only the download flags are
		 * checked against the files.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			AudioService audioService = this.activity.audioService;
			AudioCacheService cacheService = this.activity.audioCacheService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean cacheAvailable = NetworkPolicy.isStorageAvailable();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A downloaded flag is dropped when storage is unavailable or the
								// file is gone; a DOWNLOADED state without the flag gains the flag
								// when the file exists and falls back to NONE when it does not.
								if (cacheItem.downloaded) {
									if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued track starts downloading once downloads are allowed, if
								// it is cacheable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state and does not count as a change.
									if (!audioService.isPaused()) {
										continue;
									}
									service = cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// No service: the same file checks as above, without playback states.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
