/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, keeping the
 * on-screen controls in step with the service. onCreate either builds the playlist at once from
 * resource arrays or asks the Audio482326_PlaylistManager service to load or expand it. Those
 * results come back as local broadcasts, and PlaylistManagerReceiver then swaps in the new
 * playlist and hands it to the service through syncServicePlaylist. onStart binds the service and
 * registers the receivers, and onStop undoes both, so the seek bar, title and play/pause buttons
 * update only while the activity is visible. Row taps, the options menu and the per-row context
 * menu send intents to the audio, ringtone and cache services. The pendingRequestCode and
 * pendingTrackIndex pair carries a ringtone request across the asynchronous permission and
 * write-settings callbacks.
 */
package com.drasaren.Media.aghani.zaman;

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
import android.support.annotation.StringRes;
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

/**
 * Takes clicks from the control buttons as the View.OnClickListener, and row taps and per-row
 * context menus through the two PlaylistAdapter callbacks.
 */
public class Audio482326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * One shared locator for all instances; isParentReachable asks it whether the parent screen
	 * can be reached with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	// theme color
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Both colors keep these starting values only until applyTheme replaces them. highlightColor
	 * tints active controls, while normalColor tints the shuffle and repeat indicators when they
	 * are off.
	 */
	private int highlightColor = -536870913;
	private int normalColor = -536870913;
	// broadcasting
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field also marks whether that receiver is registered. Non-null means
	 * registered, and onStop sets them back to null so the next registerReceivers call registers
	 * them again.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Called from onStart, and it relies on broadcastManager, which onCreate sets. Each block runs
	 * only when its receiver field is null, so calling it twice never registers a receiver a
	 * second time. The three filters cover playback events from the audio service, results from
	 * the ringtone service, and load, save and expand results from the playlist manager.
	 */
	private void registerReceivers()
	{
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}
	/**
	 * Stores the request in the pending fields before anything else, because a permission answer
	 * arrives later in onRequestPermissionsResult, and that method reads pendingTrackIndex. The
	 * request code is the context menu group, so the answer says which sound type was asked for.
	 * For example, choosing the alarm sound on row 4 stores 3 and 4; if storage access is already
	 * granted, the ringtone starts at once and the pair is reset to -1.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// permission hasn't been granted yet, so ask for it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown only when the platform says a rationale is due. Only the positive button
				// goes on to request the permission, again using the stored pendingRequestCode.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio482326.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button, or any other button id, drops the
									// pending pair, so a later callback cannot act on a track the
									// user gave up on.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog clears the pending pair in the same way as the
							// negative button.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No rationale is needed, so the system prompt is shown directly. The answer comes
				// back under the same request code.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held, so the context group becomes the matching
			// RingtoneManager type. Any other code does nothing.
			switch (requestCode) {
				case CONTEXT_GROUP_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_GROUP_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_GROUP_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Stores the pending pair and, once the user agrees, opens the system screen that grants
	 * write-settings access. The user comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS, which checks canWriteSettings again and then resumes with
	 * setSoundWithPermission.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" URI with this app's package name opens the settings
							// screen for this app alone.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Settings.System.canWrite exists only from Android M (API 23). Earlier releases grant this
	 * access at install time, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	// broadcast receivers (broadcast messages from other components, such as an AudioService)
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service is playing a playlist that matches this
		 * one. Playback started from another screen therefore never moves this screen's seek bar
		 * or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
				int playerType = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
				switch (serviceState) {
					// Preparing resets the position to 0:00 and shows the pause button before any
					// audio starts, so the controls respond at once.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared when playback stops, unless it already shows the
						// no-track text; that placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing reloads duration and position through refreshPlaybackUi, which
						// also starts the progressUpdater loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current-time text blink, and every other state ends the
						// blinking through stopBlinking, which makes the text visible again.
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// update RecyclerView
				RecyclerView.Adapter adapter = list.getAdapter();
				// Rows are redrawn after every state change so that the highlight on the current
				// track follows the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration, so it can be passed straight to
					// setProgress and TimeFormatter.
					int seekPosition = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track placeholder. A non-empty text is
				// blanked instead when the service is stopped and the title is not already the
				// placeholder, so a stopped player does not keep showing a track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
				// An error message replaces the title only when the extra is present; otherwise
				// the title is left as it was.
				String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results arrive here, but neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to update
			} else if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action)) {
				// nothing to update
			}
		}
	}
	/**
	 * Takes the results of the playlist manager's load, expand and save requests. The playlist
	 * itself does not travel in the intent: it is read from the manager's static
	 * getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because afterwards the field points at
				// the loaded object. A service whose playlist is still null counts as playing this
				// one, so it also receives the new playlist.
				boolean playingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); // null means not yet decorated
				// The modes are read from preferences before the swap and then written onto the
				// loaded playlist, so a reload keeps the user's repeat and shuffle choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio482326_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshList, so the loaded playlist already
					// carries the service's current track when the rows are bound.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here. The expand request already asks the manager
					// to save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					// If the service is paused on this playlist, the blink that showed the pause
					// is started again after the UI refresh.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved playlist could not be loaded, it is built again through an expand
				// request, and that request also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)); // null means not yet decorated
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio482326_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops even when no expanded playlist was available, so it never
				// keeps spinning after the request has ended.
				stopRefreshAnimation();
			} else if ("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// changes the screen, by stopping the spinner that expandPlaylist started.
				String name = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
				if (name != null) {
					switch (PlaylistStatus.valueOf(name)) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	// hands the service's current track over to a freshly loaded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Both callers have just set the field playlist to loadedPlaylist, so matches compares the
		// service's playlist with the loaded one. A different object is accepted only if it
		// matches; the current index is then carried over. When there is no service or no loaded
		// playlist, nothing happens.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					// The service is playing some other playlist, so this returns before
					// setPlaylist and the service keeps its own list.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it still points at the item being
					// played. Otherwise the loaded list is searched for that item, first by item
					// and then by its uri. For example, if the current item sits at index 2 in the
					// old list and at 5 in the loaded one, the loaded playlist's current index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, for a track not found in the loaded list, leaves the loaded
					// playlist's own current index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state so that code reading playlist.playerState, such as
				// savePlaybackState, sees whether it is playing or paused.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}
	/**
	 * Turns a RingtoneManager type into the label used in error toasts. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException; all callers in this class
	 * pass one of those three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		@StringRes int resId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the track is not a live stream, and, for ringtones only, the device has a phone. The
	 * first check that fails shows a toast and stops. Only then is SetRingtoneService started with
	 * the item, the playlist folder and the type. Its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// external storage not mounted, sound can't be saved
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// live stream can't be saved
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// hasPhone also returns true when no TelephonyManager is available, so this check
				// blocks only devices that report no phone type.
				if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// device without phone has no ringtone
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Set in onCreate from the default display's rotation, and left at -1 if no display was
	 * returned.
	 */
	private int rotation = -1;
	// overriden method implementations
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * serviceBound is true from onServiceConnected until unbinding or disconnection. bindRequested
	 * stops onStart from calling bindService again while a bind is still pending.
	 */
	private boolean serviceBound = false,
		bindRequested = false;
	/**
	 * Runs when the bind completes, so all work that needs the service instance waits for it. It
	 * refreshes the controls, reconciles the activity's playlist with the service's, and then runs
	 * any autoplay request that was stored before the service was available.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// we've bound to Service, cast the IBinder and get Service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The instance comes from the binder's reference and may be null, which is why every
			// use below checks audioService first.
			audioService = ((AudioService) binder.serviceReference.get());
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service has no playlist or an empty one, it takes ours. If its
					// playlist matches ours, the activity adopts the service's object instead,
					// because that object holds the latest position, and the adapter is pointed at
					// it. In any other case both keep their own lists.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist; // switch to the one from the audio service (includes the most recent position)
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit AutoPlayTrack index from the launching intent wins over
					// autoPlayPending. Both are reset so that a later reconnect does not start
					// playback again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean isPlayingThisPlaylist()
	{
		// A match test rather than an identity test, so a service playlist that is an equal copy
		// still counts as this one. The result is false when either side is null.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// we've bound to service, cast the IBinder and get Service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Once connected, the cache service is given its data and index filenames. After a
			// disconnect only cacheConnected and serviceRef are cleared, and cacheService keeps
			// its reference.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheConnected = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio482326_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheConnected = false;
			serviceRef = null;
		}
	};
	private boolean cacheConnected;
	private AudioCacheManager serviceRef;
	private AudioCacheService cacheService;
	// constants
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The value -1 in either field means no ringtone request is pending. onActivityResult resumes
	 * only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in every onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Shared preferences are read first, with OFF as the default for a missing key, so when
	 * preferences exist the result is never null and the fallbacks below are skipped. A stored
	 * name that is not a RepeatMode constant makes valueOf throw. Without preferences the mode
	 * comes from the playlist, then the service, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String repeatModeName = settings.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	/**
	 * Same lookup as getRepeatMode: stored preferences first with SEQUENTIAL as the default, then
	 * the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String shuffleModeName = settings.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}
	/**
	 * Named preferences file that holds only the repeat and shuffle modes. The list scroll
	 * position and current track go into the activity's own getPreferences file instead.
	 */
	private static final String PREFS_FILENAME = "com.drasaren.Media.aghani.zaman.AudioActivity";
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}
	/**
	 * The shuffle mode is stored under the key "PLAYLIST_MODE", which any other code reading this
	 * file must also use.
	 */
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE", // for Shared Preferences
				PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE"; // for Shared Preferences
	// track info variables
	private volatile String lastFailedUrl;
	/**
	 * Inflated in onCreateDialog, then filled in onPrepareDialog and read by onSaveInstanceState
	 * for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The text shown in the track info dialog. onSaveInstanceState saves it and onCreate restores
	 * it, so an open dialog shows the same content after a configuration change.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	boolean trackInfoShowing;
	/**
	 * The item whose metadata is being fetched; non-null means a fetch is under way. pendingTask
	 * is the matching background task, which the dialog's cancel listener and onDestroy cancel.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	// custom controls
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	// for toast message
	private Toast toast = null;
	/**
	 * These flags decide which context menu entries and whether the share action appear.
	 * playlistExpandable is worked out in onCreate, or restored from the saved state.
	 */
	private boolean ringtoneEnabled = true,
		notificationEnabled = true,
		alarmEnabled = true,
		shareEnabled = true,
		shareMenuEnabled = true,
		playlistExpandable;
	// menu objects
	private MenuItem refreshMenuItem; // for progress animation
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio482326_activity_title); }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	/**
	 * Asks the shared locator, with the "material" key, whether the parent screen can be reached.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	/**
	 * The content ad is loaded into contentAdLayout only after the base class has done its own
	 * delayed ad work.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Set to true when the activity hands over a retained instance across a configuration change,
	 * and back to false in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Keys in the activity's own preferences for the first visible row, the playlist state name
	 * and the current track index.
	 */
	private static final String PLAYLIST_STATE = "playerState",
		PLAYLIST_INDEX = "listIndex",
		PLAYLIST_CURRENT_TRACK = "currentTrack";
	/**
	 * Saves the first row that is fully visible, or 0 when no row is, along with the playlist's
	 * state name and current index when a playlist exists. For example, a list scrolled so that
	 * row 7 is the first complete row stores 7, and refreshList later scrolls back there. commit
	 * writes synchronously, so the values are on disk before the activity can be killed.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PLAYLIST_STATE, playlist.playerState.name());
						editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so coming back from any other screen
		// restores it.
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is handing over its instance before delegating to the base
		// class.
		retainingInstance = true;
		Object ref = super.onRetainCustomNonConfigurationInstance();
		return ref;
	}
	/**
	 * broadcastManager is set first because registerReceivers, called later from onStart, relies
	 * on it. The method then inflates the controls, wires the buttons, sets up the list, restores
	 * any saved state, and finally decides where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio482326_activity_title);
		// container for playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids inside the inflated layout, such as play and pause, so the
			// findViewById calls below still find them.
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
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
		// initialize list layout
		list = (RecyclerView) findViewById(R.id.recycler);
		list.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppTheme.getDefaultColor(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// trackInfoPending is true when the info dialog was open or a metadata fetch was under
			// way. In that case loadPlaylist is given 0 as its age limit instead of the one-day
			// limit.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is applied again straight away, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means no track should start on its
			// own.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it, and a fixed one
		// is built synchronously from the resource arrays and shown at once. When the manager is
		// already busy, no new request is made; the result still arrives later by broadcast.
		if (!Audio482326_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482326_track_types, R.array.Audio482326_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!trackInfoShowing && !trackInfoPending ? PLAYLIST_RELOAD_TIME_LIMIT_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio482326/playlist_909424_794654_482326";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio482326_track_files, R.array.Audio482326_track_titles,
					R.array.Audio482326_track_descriptions, R.array.Audio482326_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flags are worked out here. After a restart they were
			// already restored from the saved bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482326_track_types, R.array.Audio482326_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expand that is already running keeps its spinner across recreation; if the menu
			// item does not exist yet, startRefreshAnimation defers it.
			if (Audio482326_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// device's hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// content ad
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
		// Records the display rotation at creation time.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Passing -1 makes applyTheme take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent color.
		applyTheme(-1);
	}
	/**
	 * DIALOG_TRACK_INFO wraps the inflated info layout, and every way of closing it clears
	 * trackInfoShowing so that the state is not saved as open. DIALOG_GETTING_TRACK_INFO is an
	 * indeterminate progress dialog. Cancelling it cancels the fetch and removes the dialog, so
	 * the next showDialog creates it again from scratch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cleanup runs only while a fetch task exists; removeDialog ensures that
						// onPrepareDialog starts a fresh fetch the next time the dialog is shown.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * For the info dialog, each field's heading, divider and text are shown together when the
	 * value is non-empty and hidden together otherwise. For the progress dialog this is where the
	 * metadata fetch actually starts, so every showDialog(DIALOG_GETTING_TRACK_INFO) with
	 * pendingItem set begins a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the "no title" string instead of
					// hiding the field.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, the trackInfoShoutcast text and the description all follow
				// this pattern: a missing or empty value hides all three views of that section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the dialog content has
							// been laid out. Before layout the content has no height, and the
							// restored offset would be lost.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is copied into a final local so the callbacks use this item even if
			// pendingItem changes in the meantime.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams get stream metadata. A fetch is started only when the uri differs
				// from lastFailedUrl; otherwise the basic info is shown at once with empty
				// metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
						});
						pendingTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				pendingItem = audioItem;
				// Called when a file's tags are ready. It clears the pending fields and then posts
				// the dialog swap to uiHandler, so the dialog is changed only on the UI thread. An
				// empty tag title falls back to the item's own title, and the stream text is blank
				// for files.
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A file that can't be read gives no tags: they are shown empty.
						final String title = info != null ? info.title : "";
						final String artist = info != null ? info.artist : "";
						final String album = info != null ? info.album : "";
						final String year = info != null ? info.year : "";
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Bundled assets are opened by path, with the playlist folder in front when it is
				// set. For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and an
				// empty folder gives "a.mp3". If the file cannot be opened, the basic info is
				// shown instead of tags.
				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is read remotely from its
				// uri.
				LocalMetadataTask task = new LocalMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[] {audioItem.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed on the UI thread so it does
			// not stay on screen.
			if (uiHandler != null) {
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	/**
	 * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only when the playlist can be expanded, and its reference is stored so that a
	 * spinner deferred by startRefreshAnimation can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	/**
	 * Before the menu opens, the radio items are checked to match the stored modes. Shuffle maps
	 * to off or on, and repeat to off, single or all, with off for any other value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
	 * Each case sets handled. Anything not handled, including repeat choices made while no
	 * playlist exists, goes on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before the expand request so the list can return to
				// the same row once the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				String analyticsEventName = getAnalyticsEventName();
				String analyticsActivityName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// The share text uses the service's now-playing text plus the item's uri when it can
			// be shared, for example "listening to" the title followed by a space and the link.
			// Without a loaded service track, the playlist's current item is used. With neither,
			// the app title goes into the same template.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// After the shuffle mode is switched, handled stays false, so the item is also passed
			// on to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stopping is done by sending the service its stop action through startService
					// rather than by calling the bound instance.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/**
	 * A swatch color of -1 leaves the toolbar color and the control bar background as they were.
	 * The accent color is always passed on to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int accentColor)
	{
		if (vibrantSwatchColor != -1) {
			toolbarColor = vibrantSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(accentColor); // this will set the highlightColor
	}
	/**
	 * With -1, the highlight color is the foreground color of the toolbar theme, and it is left
	 * unchanged when that theme attribute is missing. Any other value is used as the highlight
	 * directly. normalColor is then the theme's inactive version of the highlight. Play, pause,
	 * previous, next, title and both time texts get the highlight; the shuffle and repeat
	 * indicators start in normalColor until their update methods mark them active.
	 */
	private void applyTheme(int color)
	{
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				highlightColor = color;
			}
		} else {
			highlightColor = color;
		}
		normalColor = highlightColor;
		// associate color with correct media controls
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE and the START action, so the service is created if needed.
		// bindRequested blocks a second bind while the first is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected) {
			cacheConnected = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered before the refresh so that no state change is missed between
		// the refresh and the first broadcast.
		registerReceivers();
		refreshPlaybackUi();
	}
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled, the service unbound and the receivers unregistered, so no broadcast
	 * reaches a stopped activity. The cached title and seek bar views are dropped so they are
	 * looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio482326_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}
	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled so that it cannot post a dialog to an activity that is
		// being destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * The keys here match the ones onCreate reads. The scroll offset of the info dialog is read
	 * from the live view only while the dialog is showing; otherwise the last stored
	 * trackInfoScrollY is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Called on return from the write-settings screen. If access is now granted and both pending
	 * values are set, the request goes on to the storage permission step; if not, the pending pair
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context menu group, so each case knows the sound type, and the
		// track comes from pendingTrackIndex. Only the first grant result is checked, because a
		// single permission was requested. The pending pair is cleared afterwards in every case,
		// including codes passed on to the base class.
		switch (requestCode) {
			case CONTEXT_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Before sending PLAY, the service is given this playlist, so the button always
				// plays from this screen's list. The track index defaults to 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
				startService(intent);
				String analyticsEventName = getAnalyticsEventName();
				String analyticsActivityName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local current index moves and the rows are redrawn, without starting any
			// audio.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Each tap flips shuffle between sequential and shuffled, and a toast confirms the new
			// mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (getRepeatMode()) {
				case OFF:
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
	/**
	 * Replaced when the manager delivers a loaded or expanded playlist, and by the service's own
	 * object when it matches on connect.
	 */
	private Playlist playlist;
	/**
	 * 86,400,000 ms is 24 hours, the age limit passed to loadPlaylist on a normal start and on
	 * restart.
	 */
	private static final long PLAYLIST_RELOAD_TIME_LIMIT_MILLISECS = 86400000L;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView list;
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;
		playTrack(index);
		String analyticsEventName = getAnalyticsEventName();
		String analyticsActivityName = getActivityTitleForAnalytics();
	}
	// context menu handlers
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// Each entry uses the row index as its item id and the action as its group, and
		// onContextItemSelected decodes that pair. The ringtone entry appears only on devices with
		// a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The cache entries, by what the cache holds for the track
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
				if (cacheItem.downloaded) {
					menu.add(CONTEXT_DELETE_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_DELETE_AND_RESET, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(CONTEXT_DOWNLOAD_AND_PLAY_WHEN_READY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_DOWNLOAD_FOR_LATER, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
			// The playback entries, each where its handler acts: pause and stop on this list's
			// current track only, reset also on a track the cache holds
			boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (audioService != null && !(isCurrentTrack && audioService.isPlaying())) {
				menu.add(CONTEXT_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
			}
			if (isCurrentTrack && audioService.isPlaying()) {
				menu.add(CONTEXT_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(CONTEXT_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (isCurrentTrack || (audioService != null && cacheService != null && cacheService.containsItem(playlist.getUri(index)))) {
				menu.add(CONTEXT_CLEAR, index, Menu.NONE, R.string.audio_context_menu_reset_position);
			}
		}
	}
	// context menu groups; the first three double as permission request codes
	private static final int CONTEXT_GROUP_RINGTONE = 1,
		CONTEXT_GROUP_NOTIFICATION = 2,
		CONTEXT_GROUP_ALARM = 3,
		CONTEXT_GROUP_SHARE = 4,
		CONTEXT_GROUP_TRACK_INFO = 6,
		CONTEXT_DOWNLOAD_AND_PLAY_WHEN_READY = 11,
		CONTEXT_DOWNLOAD_FOR_LATER = 12,
		CONTEXT_DELETE_AND_RESET = 13,
		CONTEXT_PLAY = 14,
		CONTEXT_PLAY_NOW = 15,
		CONTEXT_PAUSE = 16,
		CONTEXT_STOP = 17,
		CONTEXT_CLEAR = 18,
		CONTEXT_DELETE_CACHE = 19;
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		// Items with id -1 did not come from a playlist row, so they go straight to the base
		// class.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog matters, because onPrepareDialog
						// reads it to decide what to fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is checked first; only once it is held does the
					// storage permission step run.
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_GROUP_RINGTONE, itemIndex);
					} else {
						requestWriteSettings(CONTEXT_GROUP_RINGTONE, itemIndex);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_GROUP_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettings(CONTEXT_GROUP_NOTIFICATION, itemIndex);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_GROUP_ALARM, itemIndex);
					} else {
						requestWriteSettings(CONTEXT_GROUP_ALARM, itemIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Builds a PLAY intent for this row, including the playlist id, the manager prefix,
			// the title and a pending load intent, and wraps it in a PendingIntent that the cache
			// service fires once the download is ready. Each PendingIntent gets a new request code
			// from IdGenerator.next, since the system treats PendingIntents with equal intents and
			// the same request code as one and would reuse it.
			case CONTEXT_DOWNLOAD_AND_PLAY_WHEN_READY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist; // copy a reference
						String title = audioItem.title;
						// play track intent
						Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio482326_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
						}
						Intent loadIntent = Audio482326_PlaylistManager.createLoadIntent(this, "Audio482326_playlist.json");
						playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no PendingIntent could be created, the download is not started and a
						// toast reports the failure.
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// start download with autoplay
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						String analyticsEventName = getAnalyticsEventName();
						String analyticsActivityName = getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CONTEXT_DOWNLOAD_FOR_LATER: {
				// only queues the file for download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_DELETE_AND_RESET:
				// This action needs the bound cache service and does nothing without it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_PLAY:
			case CONTEXT_PLAY_NOW: {
				playTrack(itemIndex);
				String analyticsEventName = getAnalyticsEventName();
				String analyticsActivityName = getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. For any other row these entries do nothing.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CONTEXT_CLEAR:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the track now playing, the playback position is reset both in the
					// service and in the cache record. For any other row only the cache record is
					// reset, and only when the cache service is bound. Rows are redrawn only if
					// something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_DELETE_CACHE:
				// Deletes the cached file directly through the bound service, or through a DELETE
				// intent when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Only drags by the user seek the audio, and only while the service plays this playlist. The
	 * time text follows the drag either way.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar v, int progress, boolean fromUser)
		{
			// called when the handle's position changes
			if (fromUser && audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
		@Override public void onStartTrackingTouch(SeekBar v) { }
		@Override public void onStopTrackingTouch(SeekBar v) { }
	}
	/**
	 * Set when a spinner was asked for before the refresh menu item existed. It is saved as
	 * "StartProgressWhenActionReady" and applied in onCreateOptionsMenu.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		// The flag stays true only while the menu item is missing, so onCreateOptionsMenu starts
		// the spinner once the item exists.
		refreshAnimating = refreshMenuItem == null; // we will turn it on once it becomes available
	}
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}
	/**
	 * Hands the manager an empty playlist that carries the name, source, modes and owner class,
	 * then starts an EXPAND request with the track resource arrays and the file to save to. The
	 * filled playlist comes back through the PLAYLIST_EXPANDED broadcast, which also stops the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482326_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio482326/playlist_909424_794654_482326";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio482326_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482326_track_files);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482326_track_titles);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482326_track_descriptions);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482326_track_types);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482326_playlist.json");
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void refreshList()
	{
		if (list == null) return;
		// The adapter is created once and afterwards only given the new playlist, so the list
		// keeps its adapter across reloads.
		if (list.getAdapter() == null) {
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482326));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Scrolls back to the row that savePlaybackState stored, or to the top when nothing
			// was stored.
			int index = settings.getInt(PLAYLIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay runs only once the service is bound; without it the request stays for
		// onServiceConnected. A track starts only if the service is stopped, or paused on another
		// playlist, so playback of this playlist is never interrupted. autoPlayTrack is consumed
		// either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean itemValid = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !itemValid)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean itemValid = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !itemValid)) {
					playTrack(0);
				}
			} else {
				// Returning here when neither autoplay request is set leaves autoPlayPending
				// untouched.
				return;
			}
			autoPlayPending = false;
		}
	}
	private void loadPlaylist(long timeLimitMilliseconds)
	{
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.action.LOAD", null, this, Audio482326_PlaylistManager.class);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482326_playlist.json");
		// The age limit in milliseconds goes to the manager with the LOAD request; onCreate passes
		// 0 here while the info dialog is open or pending.
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimitMilliseconds);
		startService(intent);
	}
	private void savePlaylist()
	{
		Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.action.SAVE", null, this, Audio482326_PlaylistManager.class);
		intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482326_playlist.json");
		// The manager's static copy is updated before the SAVE request starts, so the service
		// saves this exact playlist object.
		Audio482326_PlaylistManager.setLoadedPlaylist(playlist); // keep playlist manager copy up-to-date
		startService(intent);
	}
	private void playTrack(int index)
	{
		if (playlist != null) {
			// The index is set before the adapter lookup, and the item comes from the adapter, so
			// the adapter must hold this same playlist.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next setTrackTitle look up the title view again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent and the
			// method returns; onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	/**
	 * A Handler built without a Looper uses the thread that creates it, which is the main thread
	 * for an activity, so background callbacks post their UI work through it.
	 */
	private final Handler uiHandler = new Handler();
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * May be called from a background callback, so it clears the pending fields at once and posts
	 * all dialog work to uiHandler. Metadata counts as present only when it is non-null and is not
	 * the shared empty instance. The title then becomes the item title, a blank line and the song
	 * title, and the stream text lists status, listeners, peak, maximum and bitrate on separate
	 * lines.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					boolean isMetadataAvailable = streamMetadata != null && streamMetadata != StreamMetadata.empty();
					if (isMetadataAvailable) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + streamMetadata.getSongTitle() : audioItem.title;
						// A non-zero status is shown as online and zero as offline.
						String text = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, streamMetadata.bitrate);
						trackInfoShoutcast = text;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					if (!isMetadataAvailable && audioItem.type.isLiveStream()) {
						lastFailedUrl = audioItem.uri;
					}
				}
			});
		}
	}
	/**
	 * Returns true only for a non-null url that differs from lastFailedUrl, so a null url never
	 * starts a stream fetch.
	 */
	private boolean isNewUrl(String url)
	{
		if (url != null) {
			if (!url.equals(lastFailedUrl)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Builds the share text from the item's tags. For example, title "Song" with artist "A" and
	 * year "1990" gives "Song (A, 1990)"; album "B" alone gives "Song (B)"; with no tags the title
	 * stays bare. A shareable uri follows after a space. An item without a title falls back to its
	 * uri. The result is always wrapped in the "listening to" string, even when the inner text is
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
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
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with
		// highlightColor, while OFF and any other value use normalColor.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat); // the indicator is a button
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only changes the tint and keeps the drawable already shown. Every other mode
		// resets the icon and uses normalColor.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	// dialog routines
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The mode goes to the service, the playlist, the indicator and shared preferences in that
	 * order, so a new playlist read later by getRepeatMode gets the same mode. The toast appears
	 * only for a non-empty message, and the menu calls pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (alertMessage != null && alertMessage.length() > 0) {
			showToast(alertMessage);
		}
	}
	/**
	 * Mirrors the text last given to setTrackTitle. Other code compares it with the no-track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only while the service is playing this playlist; in every
		// other case the play button is shown. Exactly one of the two is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * The activity's playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is
	 * shuffled only when its order differs from ours, or when we have no playlist, so a service
	 * list already in our order is not reshuffled. The mode is then stored in preferences like the
	 * repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queuing one toast
	 * after another.
	 */
	private void showToast(String message)
	{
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
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With this playlist playing and a track loaded, the seek bar spans the duration and
			// shows the position; a position or duration of -1 shows 0:00. Otherwise the controls
			// are disabled and reset to the no-track state, and the rows are redrawn.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or shows the placeholder, so
					// text set by a broadcast, such as an error message, stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop only while audio is actually
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh so that user drags seek the service.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// update RecyclerView
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the title view cannot be found, so the text can still
		// be saved and restored.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	// re-posts itself every second while audio is playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends once the service or the seek bar is gone, for example after onStop
			// sets seekBar to null.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// A position of -1 is passed on to setProgress, which clamps it into the seek
					// bar's range, so the bar shows empty.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// stop the loop when audio stops playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private void stopBlinking()
	{
		// Acts only once the time view has been found; it stops the timer and leaves the time
		// visible, so a blink cannot end with the text hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each tick flips the current-time text between visible and invisible, using textVisible as
	 * the toggle state.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// toggle the current time to make it blink
			if (currentTimeView != null) {
				if (textVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textVisible = !textVisible;
			}
		}
	});
	private boolean textVisible = false;
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the activity, an expandable playlist is refreshed according to the
		// manager's status: EXPANDED triggers a new expand, SAVED a reload with the one-day age
		// limit, and any other status nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio482326_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload, with time limit of one day
				loadPlaylist(PLAYLIST_RELOAD_TIME_LIMIT_MILLISECS);
			}
		}
	}
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Devices that give no TelephonyManager are treated as having a phone; only
		// PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private boolean cacheFileExists(String fileName)
	{
		// False for a missing cache service or an empty name; otherwise it checks that the file
		// exists at the path the cache service reports.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Runs a fresh CacheSyncTask once both the playlist and the cache service are there.
	 */
	private void startCacheSync()
	{
		if (playlist != null && cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	/**
	 * Brings the cache records for every playlist item back in line with the files on disk and
	 * with what the service is playing. doInBackground returns a Boolean that says whether any
	 * record changed, and onPostExecute redraws the rows only in that case. The activity field
	 * must be set before the task runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio482326 activity;
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkPolicy.isStorageAvailable();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in for the
					// current one, so no row here counts as current.
					boolean playingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i ++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record marked as downloaded whose file is missing, or whose
							// storage is unavailable, is marked not downloaded. A record in the
							// DOWNLOADED state without the flag gets the flag if the file exists,
							// and is reset to NONE if not.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A queued item is queued again only while downloads are allowed. A
							// row left in PLAYING or STREAMING that is not the current track of
							// this playlist is set to STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!playingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, and PAUSED while paused.
						if (playingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flags are reconciled
					// against the disk; playback states are left alone.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i ++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (!activity.cacheService.containsItem(uri)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
								continue; // no change
							}
							activity.cacheService.setDownloaded(uri, false);
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue; // no change
						}
						result = true;
					}
				}
			}
			return new Boolean(result);
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;
			// The rows are not redrawn when the task was cancelled, when nothing changed, or when
			// the list is gone.
			if (!isCancelled() && cacheChanged && activity.list != null) {
				RecyclerView.Adapter adapter = activity.list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The cache sync task that is running, if any; onStop cancels it and clears this field.
	 */
	private CacheSyncTask cacheTask;
}
