/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService, keeping
 * the list, the seek bar, the time labels and the play/pause buttons in step with the service. The
 * Playlist is built directly from resource arrays or is loaded, expanded and saved by the
 * Audio479588_PlaylistManager service. That service reports back through local broadcasts handled
 * by PlaylistManagerReceiver, and each new list is pushed into the audio service by
 * syncServicePlaylist. Playback changes come back through AudioServiceReceiver and a
 * self-rescheduling progress runnable. Context menu actions set a track as ringtone, notification
 * or alarm sound after a permission round trip held in pendingRequestCode and pendingTrackIndex,
 * or fetch track metadata into a managed dialog. onStart binds the service and registers the
 * receivers and onStop undoes both, so anything needing audioService only works between those two
 * calls.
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
 * The activity is its own click, row-click and row-context-menu listener, which is why updateList
 * passes this twice to the PlaylistAdapter constructor and onCreate passes this to every control
 * button.
 */
public class Audio479588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view was found. It is saved
     * across recreation, and it is compared against the no_track string to decide whether the
     * title should be refreshed or blanked.
     */
    private String statusText;


    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the toolbar's colour; the tint code always reads the field, never this initial value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection.
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while one
     * is pending. onStop clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean shareMenuEnabled = true;

    /**
     * Flipped by blinkTimer on every tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeCurrentVisible = false;

    private int toolbarColor;

    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded list, and by the service's own instance in onServiceConnected when the
     * two are the same list, so both then share one current index and playback state.
     */
    private Playlist playlist;
    private AudioCacheManager trackLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Row to start playing once the service is bound, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none. onServiceConnected or updateList consumes it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand.
     * It decides between loading and building in onCreate, between saving and skipping in onStop,
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;




    /**
     * True while the track info dialog is open. Its dialog listeners clear it, and onPrepareDialog
     * refuses to fill the dialog when it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog is showing and
     * is re-applied when the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose metadata is being fetched. It is saved as a parcelable so that a recreated
     * activity knows a fetch was under way, and it is cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;

    MetadataTask currentTask;

    /**
     * isNewStatus compares a live stream's URI with this value, and a match makes onPrepareDialog
     * show the track info without fetching stream metadata. It is volatile because the metadata
     * tasks may finish on other threads.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action, the spinner request that is waiting for that action to exist, and
     * whether the action belongs in the menu at all. The last two are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    private boolean retainingInstance;


    /**
     * Theme accent index, read lazily in onCreate and passed to AppTheme.getAppName to build the
     * fallback share text.
     */
    int accentIndex = -1;
    private PlayerType playbackStreamType = PlayerType.STREAM;

    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the row it applies to, parked
     * while a permission dialog or the system settings screen is open. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gates for the context menu entries: each flag both hides the entry in onCreateTrackMenu and
     * short-circuits its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * A single toast reused by showToast, so toggling shuffle or repeat quickly replaces the shown
     * text instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Runs its checks in this order: storage mounted, playlist present, index valid, item not a
     * live stream, and for the ringtone type a phone radio present. Each failure shows a toast and
     * stops. On success the item, the playlist's audio folder and the RingtoneManager type go to
     * SetRingtoneService, and the outcome arrives later as a broadcast to SetRingtoneReceiver. The
     * failure toasts call getRingtoneTypeName, which accepts only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private void setAsRingtoneOrSound(int index, int type)
    {
        boolean sdCardAvailable = false;

        // Check if we have external storage
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
            sdCardAvailable = true;

        if (!sdCardAvailable)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An out-of-range index leaves item null, so it ends in the same "could not get item"
        // toast as a null entry.
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        else if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Below API 23 the result is always true. From API 23, Settings.System.canWrite reports
     * whether the user has allowed this app to modify system settings, which callers check before
     * any ringtone path.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Returns true when the TelephonyManager service is unavailable (null). Only a device that
     * explicitly reports PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the playlist's current index first, so the list reflects the choice even if no service
     * is bound. Playback is requested only when the adapter has an item at index and the service
     * is bound. The play intent carries the row in TRACK_INDEX, and the same intent is used to
     * bind when no binding exists yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item itself is not used beyond this check; a null adapter or a missing row cancels
        // playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi's trackTitleView == null test
            // pass, so the title is rewritten for the new track.
            trackTitleView = null;

            // When unbound, onServiceConnected runs updatePlaybackUi once the bind completes; when
            // already bound, the UI is refreshed straight away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * requestCode must be 1, 2 or 3, matching the RECORDING_RINGTONE_* constants and the context
     * menu group ids. The pair is parked in fields first because the permission answer arrives
     * asynchronously in onRequestPermissionsResult. If storage permission is already granted the
     * sound is set at once; otherwise the user is either asked directly or first shown an
     * explanation dialog.
     */
    private void setRingtoneWithPermission(final int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads the parked pendingRequestCode rather than the parameter,
                                // so the code that comes back to onRequestPermissionsResult is
                                // whatever is pending when the user taps.
                                ActivityCompat.requestPermissions( Audio479588.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Any button other than positive counts as a refusal, and clearing
                                // the pair stops a later onActivityResult from replaying the
                                // request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };


                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog( getString(R.string.file_save_permission_request), listener, cancelListener );
            }
            else
            {
                // No explanation needed; just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Example: requestCode 2 with index 5 sets row 5 as the notification sound. Any other
            // code sets nothing, but the pending pair is still cleared below.
            switch (requestCode)
            {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows messageStr in a confirmation dialog wired to the given listeners. The callers' click
     * listeners tell buttons apart by which and treat everything but BUTTON_POSITIVE as refusal,
     * and their cancel listeners clear the pending request.
     */
    private void showConfirmDialog(String messageStr, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageStr);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Codes 1 to 3 are the ringtone requests issued with WRITE_EXTERNAL_STORAGE. An empty
     * grantResults array, as from an interrupted request, counts as denial. The pending pair is
     * cleared on every path, including codes handed to super, so a later callback cannot act on
     * stale values. Example: code 3 with PERMISSION_GRANTED sets pendingTrackIndex as the alarm
     * sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request, then asks the user for consent before leaving the app. On positive the
     * system write-settings screen opens with request code 50, and onActivityResult resumes from
     * there; refusal or cancel clears the parked pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        permissionIntent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };


        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog( getString(R.string.write_settings_permission_request), listener, cancelListener );
    }

    /**
     * The user can return from the settings screen without granting, so canWriteSettings is
     * checked again. When granted and a request is still parked, it is replayed through
     * setRingtoneWithPermission, which may then ask for storage permission as a second step. All
     * results, including 50, are also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the write settings screen
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The primaryColor parameter shadows the field, so every store uses this. explicitly. -1 means
     * "take the toolbar theme's foreground colour"; if the toolbar_theme attribute resolves to 0,
     * the field keeps its previous value. The secondary colour starts equal to the primary one and
     * is derived from the theme when the attribute exists. The transport controls and time labels
     * get the primary colour, and the shuffle and repeat indicators get the secondary one. Every
     * view is optional, so a layout missing any of them is tolerated.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // Without a toolbar theme, the indicators end up tinted the same as the other controls.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        View view = findViewById(R.id.play);
        if (view != null)
            ((ImageView) view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView) view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView) view).setTextColor(this.primaryColor);

        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView) view).setTextColor(this.primaryColor);

        view = findViewById(R.id.prev);
        if (view != null)
            ((ImageView) view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null)
            ((ImageView) view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // These start in the secondary colour; updateShuffleIndicator and updateRepeatIndicator
        // later re-tint them with the primary colour when a mode is active.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            ((ImageView) view).setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            ((ImageView) view).setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.time_total);
        if (view != null)
            ((TextView) view).setTextColor(this.primaryColor);
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing a maximum age for it.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; the
     * second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.LOAD", null, this, Audio479588_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479588_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a fresh list with the same key, source and shuffle and repeat modes as onCreate's
     * direct build, and hands it to the manager through its static setCurrentPlaylist before
     * starting the EXPAND request. The resource array ids tell the service what to expand, and
     * SAVE_AFTER_EXPANDING makes it write the JSON file too. The refresh spinner started here is
     * stopped on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479588_PlaylistManager.class);

        // Create a dedicated playlist instance for the playlist manager service

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio479588/playlist_909424_794654_479588";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, the same value onCreate uses, so lists from
        // either path carry one id.
        expander.ownerClassName = getClass().getName();
        Audio479588_PlaylistManager.setCurrentPlaylist(expander.build());


        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479588_track_files);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479588_track_titles);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479588_track_descriptions);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479588_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479588_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new list, so row views are reused.
     * The scroll position saved by savePlaylistState is restored next. Autoplay is handled only
     * when both a list and a bound service exist; otherwise onServiceConnected handles it later.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Create the adapter for the recycler view
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio479588);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();


        // getPreferences is this activity's own file, separate from getPrefs, which holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts the requested row when the service is stopped, or when it is paused
                // on a different list; a service paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) )
                    playTrack(autoPlayTrack);

                // Reset whether or not playback started, so the launching intent's request fires
                // only once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) )
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }


    /**
     * Cancels an in-flight metadata task so its callback does not post dialog work for a destroyed
     * activity. Unbinding and receiver removal happen earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, read back by getShuffleMode and
     * getRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, plus the playback state and current index when a list
     * exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
     * for example one row taller than the view, and that is stored as 0. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        final int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstVisibleIndex == -1 ? 0 : firstVisibleIndex;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Asks the shared checker with the "material" key whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activity class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio479588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the plain shuffle icon in the secondary colour.
     * SHUFFLE keeps the current drawable and only switches it to the primary colour, so the active
     * state is shown by colour alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. Active
     * modes take the primary colour and OFF the secondary colour. In ALL_TRACKS the second
     * setColorFilter call replaces the first, so the primary colour is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (repeatMode)
        {
            case OFF:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                indicator.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be a different
     * object. Choosing SHUFFLE reshuffles this list every time. The service's list is reshuffled
     * only when its contents differ from this list, so a service list with the same items keeps
     * its current order. The mode name is then persisted, and getShuffleMode reads it back with
     * valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist prevPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (prevPlaylist != null)
        {
            prevPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isSamePlaylist = playlist != null ? prevPlaylist.matches(playlist) : false;
                if (!isSamePlaylist)
                    prevPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created lazily with blank text and then
     * reused, so a new message replaces the one on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pushes the mode into the service first so the track that is playing follows it, then into
     * this list, the indicator and the preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The preference defaults to SEQUENTIAL when the key is missing. valueOf never returns null
     * and throws for a name that is not a constant, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();

            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            result = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;

            else if (audioService != null)
                result = audioService.getRepeatMode();

            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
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
     * The list is handed over through the manager's static slot and only the file name travels in
     * the intent. The PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.SAVE", null, this, Audio479588_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479588_playlist.json");

        Playlist pl = playlist;

        Audio479588_PlaylistManager.setCurrentPlaylist(pl);

        startService(intent);
    }

    /**
     * Called when expansion ends, on expansion error and in onStop. It clears refreshAnimating so
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshAnimating = false;
    }

    /**
     * When the refresh item does not exist yet, for example during onCreate, refreshAnimating
     * records the request, and onCreateOptionsMenu calls this again once it has found the item.
     * The flag is also saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }


    /**
     * Share is pinned to the toolbar with its own icon, or removed when sharing is off. The
     * refresh action is kept only for expandable lists, and refreshMenuItem is nulled when it is
     * removed so later animation calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            // A spinner requested before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }


    /**
     * Items this method handles return true; the rest, including both shuffle entries, which leave
     * handled false, are also passed to super. Refresh saves the scroll position and then
     * re-expands the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                Intent shareIntent = null;
                String shareText = "";

                // Share text prefers the service's track: "listening to" plus its title unless
                // that is the no_track placeholder, then the URI for remote items. Example: title
                // T with a remote URI gives the listening_to string for T, a space, then the URI.
                // Without a service track it falls back to describing this list's current item,
                // and then to the app name.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString( R.string.listening_to, trackTitle );

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }


                if (shareText.length() == 0)
                {
                    String prefix = getString(R.string.listening_to, AppTheme.getAppName(this, accentIndex));
                    shareText = prefix;
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a list exists; without one they fall
                // through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }


        if (!handled)
        {
            boolean consumed = super.onOptionsItemSelected(item);
            return consumed;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service this list and asks it to start at the list's current index. Prev and
     * next go through the service only when it is playing this list; otherwise they just move this
     * list's cursor and redraw the rows. The shuffle indicator toggles between the two modes. The
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each
     * step.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the service is still asked to play index 0.
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the reference. While the
     * service plays this list, the bar's max is the track duration and the position and total are
     * shown, with -1 from either shown as 0:00. A playing track schedules progressUpdater one
     * second ahead. In every other case the controls return to an idle state with the no_track
     * title.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten when the view reference was dropped (by playTrack or
                // onStop) or when the current text is missing or the no_track placeholder;
                // otherwise a title set by broadcasts is kept.
                if ( trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))) )
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                String timeText = ( duration != -1 ? TimeFormatter.format(duration) : "0:00" );
                setTotalTimeText(timeText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // The listener is installed again on each call. A drag seeks the service only while it
            // still plays this list, and the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override   public void onStartTrackingTouch(SeekBar seekBar)   { }

                @Override   public void onStopTrackingTouch(SeekBar seekBar)    { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons( audioService.isPlaying() );
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons( false );
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }






    /**
     * The gate used by the controls, the seek bar and AudioServiceReceiver: true only while a
     * service is bound and its list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        return result;
    }

    private int displayRotation = -1;

    /**
     * Order matters. The broadcast manager must exist before onStart registers receivers, and the
     * controls stub is inflated before buttons are wired and before applyThemeColors looks them
     * up. Saved state is restored before the list source is chosen because trackInfoSaved changes
     * the load age. If the playlist manager is idle, an expandable list is loaded from its saved
     * file and any other list is built from the resource arrays. If the manager is busy, no new
     * job is started and only the refresh flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio479588_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their listener set once.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);


        // Create the recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Block the recycler view from resizing as items are added to it

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (this.accentIndex == -1)
            this.accentIndex = AppTheme.getDefaultColor(this);


        boolean trackInfoSaved = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match onSaveInstanceState exactly, including "LastBad7Html" as
            // written.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata fetch was running, which also implies a list had
            // loaded before.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoSaved = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        autoPlayPending = false;

        // If the playlist manager service isn't loading or expanding the list
        if (!Audio479588_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays, before any list exists.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio479588_track_types, R.array.Audio479588_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // If the track info was saved (or we're showing it) that implies we had a playlist that was
                // successfully loaded, so no need to expire it so soon

                long maxAgeMilliseconds = 1 * 24 * 60 * 60 * 1000; // 1 day
                // With track info open or a fetch saved, a max age of 0 is requested instead of
                // one day.
                if (showingTrackInfo || trackInfoSaved)
                    maxAgeMilliseconds = 0;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Create the initial track list from the resource arrays

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key matches the one in expandPlaylist, so both build paths describe the same
                // stored list.
                expander.id = "Audio479588/playlist_909424_794654_479588";
                Playlist.PlaylistExpander arraysExpander = expander.fromResources(this, R.array.Audio479588_track_files,
                            R.array.Audio479588_track_titles,
                            R.array.Audio479588_track_descriptions,
                            R.array.Audio479588_track_types);
                arraysExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                arraysExpander.shuffleMode = getShuffleMode();
                arraysExpander.repeatMode = getRepeatMode();

                arraysExpander.ownerClassName = getClass().getName();
                // The list is built synchronously from resources with the persisted shuffle and
                // repeat modes, so updateList can show it straight away.
                playlist = arraysExpander.build();

                updateList();
            }
        }
        else // we have a playlist manager service running that is either loading or expanding the list
        {
            // Only on first creation; a recreated activity keeps the flags restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio479588_track_types, R.array.Audio479588_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running in the service resumes the spinner; a load or save does
            // not.
            if (Audio479588_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Make the volume buttons control the system music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Called last, after the controls are inflated, so every tinted view can be found.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; their content is filled in
     * onPrepareDialog each time showDialog runs. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it. Closing the dialog either way clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request builds a fresh one. With no task running, the cancel leaves
                // all state as it is.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }





    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being kept across a configuration change and cleared again in
        // the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is captured from the dialog's scroll
     * view only while track info is showing; otherwise no offset is stored and onCreate falls back
     * to 0. The pending item is written only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list's scroll and playback position whenever the screen leaves the foreground,
        // ready for updateList to restore.
        savePlaylistState();
        retainingInstance = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list is saved only when expandable and the manager is not already saving or expanding,
     * since an expansion saves by itself. Unbinding and unregistering here pair with onStart, and
     * the cached view references are dropped so the next updatePlaybackUi finds fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio479588_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        // Both binding flags are cleared so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTimeBlinking();

        // A null trackTitleView makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds with the START action; onServiceConnected does the rest of the wiring once the bind
     * completes. Receivers are registered only when null, matching onStop, which nulls them. The
     * closing updatePlaybackUi usually runs before the bind finishes and so shows the idle state
     * until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackStreamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening

        if (serviceReceiver == null)
        {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service all reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            filter.addAction( "com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.drasaren.Media.aghani.zaman.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // All five playlist manager outcomes go to PlaylistManagerReceiver, which decides per
            // action.
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }


        updatePlaybackUi();
    }








    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String prefix = "Audio";
        prefix = prefix.toLowerCase();
        String result = prefix + "_event";
        return result;
    }

    /**
     * Receivers registered through it get only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private AudioService audioService;
    /**
     * On connect the UI is refreshed, and the time starts blinking if the service is paused on
     * this list. If the service already holds the same list, this screen adopts the service's
     * instance so both share one index and state. If the service holds no list or an empty one, it
     * is given this one. Pending autoplay runs last, then the indicators are set from the stored
     * modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();

                // A non-empty service list that is not this list is left alone, so playback
                // started from another list continues.
                if (pl != null && pl.size() != 0 )
                {
                    // If the service has a playlist that matches this activity's list...

                    if (playlist.isSamePlaylist(pl))
                    {
                        // Use the playlist from the service

                        playlist = pl;

                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                else
                {
                    // The service must not have a playlist yet, so set it.

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }


                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };


    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connect it loads the shared cache file and then this screen's own cache file; on
     * disconnect it clears cacheBound and trackLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio479588_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;


    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; a repeat mode
     * not listed is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Only expandable lists are refreshed on return. A manager status of EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day age (86,400,000 ms), and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();

            final PlaylistStatus status = Audio479588_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist( 86400000L /* maxAgeMilliseconds: 1 day */ );
        }
    }

    /**
     * -1 means no swatch, so the controls background is left as it is; the theme colours are
     * re-applied either way with the given primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryColor);
    }








    /**
     * Empty, and super is not called, so the superclass's version does not run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Broadcasts are dropped unless the service is playing this list, so another list's playback
     * never touches this screen. After a state change the rows are redrawn so each row can show
     * the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons(true);
                        stopTimeBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlinking();

                        // A stopped track blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;

                    // Pause hides the pause button and starts the blinking time label; Playing and
                    // Preparing stop the blink.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Text that arrives while the service is
                // stopped and a real title is showing is turned into a blank instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)) ) )
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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


    /**
     * Both the success and the error action are accepted and nothing is shown for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to show
            }
            else if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to show
            }
        }
    }


    // Makes sure the audio service uses the same list as this activity, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the new list to playlist first, so the matches test compares the
        // service's list with the list being installed. A service list that differs and is not the
        // same list at all is left untouched, so the service keeps its own list; a service with no
        // list is simply given this one. Otherwise the service's current track is located in the
        // new list, first by item and then by URI. Example: the service plays x.mp3 and the new
        // list has it at row 5, so row 5 becomes current.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            // prepareComparison runs before matches, and each sync depends on that order.
            Playlist.checkState();

            if (!audioPlaylist.matches(playlist))
            {
                if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    return;

                int audioTrackIndex = audioPlaylist.getCurrentIndex();
                // The search runs when the service has no index or the item at its index is not
                // the one it is playing.
                if (audioTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem()))
                {
                    // Try to find the current audio track in this list
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        audioTrackIndex = newPlaylist.indexOf(audioItem);
                        if (audioTrackIndex == -1)
                            audioTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                    }
                    else
                        audioTrackIndex = -1;
                }

                // -1 or any out-of-range result leaves the new list's index as it was.
                if (newPlaylist.isValidIndex(audioTrackIndex))
                    newPlaylist.setCurrentIndex(audioTrackIndex);
            }

            // Copied even when the lists already match, so the rows show the service's real state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * LOADED and EXPANDED both replace the list with the manager's current one, apply the user's
     * stored shuffle and repeat modes, sync the service and redraw. Only LOADED saves afterwards,
     * because expansion was started with SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expanding,
     * and among errors only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because after replacement isSameAs would
                // compare the service's list with the new list instead of the old one.
                boolean setServicePlaylist = (audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) );

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio479588_PlaylistManager.getCurrentPlaylist();
                // Without a loaded list the old one stays and nothing else runs, including the UI
                // refresh below.
                if (pl == null)
                    return;

                playlist = pl;

                playlist.repeatMode = repeat;
                playlist.shuffleMode = shuffle;

                syncServicePlaylist(playlist);

                updateList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                savePlaylist();

                if (setServicePlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                }

                updatePlaybackUi();

                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean setServicePlaylist = (audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ) );

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio479588_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no expanded list came back.
                stopRefreshAnimation();
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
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

    /**
     * The pause button shows only when the argument is true and the service is playing this list;
     * in every other case the play button shows. The two buttons always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlayingButPaused)
    {
        boolean show = (isPlayingButPaused && isPlayingThisPlaylist() );

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility( show ? View.GONE : View.VISIBLE );

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility( show ? View.VISIBLE : View.GONE );
    }

    /**
     * statusText is stored before the view lookup, so a title set while the view is missing is
     * still saved and restored.
     */
    private void setTrackTitle(final String message)
    {
        statusText = message;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Acts only after currentTimeView has been looked up, and makes the label visible again so a
     * stop mid-blink never leaves it hidden.
     */
    private void stopTimeBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies the current flag and then flips it, so the label alternates between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {

        @Override   public void run() {

            if (currentTimeView != null)
            {
                currentTimeView.setVisibility( timeCurrentVisible ? View.VISIBLE : View.INVISIBLE );
                timeCurrentVisible = ! timeCurrentVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop. Dropping seekBar in onStop also ends it at the next tick. A position
     * of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText( TimeFormatter.format(position) );
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * RecyclerView.NO_POSITION is -1, so negative positions from a row that is no longer bound are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected reads both back. Example: the alarm entry for row 4 is added with
     * group 3 and id 4. Track info is offered only for rows that resolve to an item, and ringtone
     * only on devices with a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;


        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache entries, by what the cache holds for the track
        if (item != null && item.isCacheable() && !item.type.isLiveStream())
        {
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (cacheItem.downloaded)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }

        // The playback entries, each where its handler acts: pause and stop on this list's
        // current track only, reset also on a track the cache holds
        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (audioService != null && !(isCurrentTrack && audioService.isPlaying()))
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (isCurrentTrack && audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        if (isCurrentTrack || (audioService != null && cacheService != null && cacheService.containsItem(playlist.getUri(position))))
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }

    /**
     * The item id is the row position and the group id selects the action. The sound entries run
     * through canWriteSettings first, so on API 23 and later the settings-screen step comes before
     * the storage permission step. Groups this method handles return true even when no work was
     * done; unknown groups go to super.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: // Ringtone
                if (!ringtoneEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(RECORDING_RINGTONE_CURRENT, position);
                else
                    requestWriteSettingsPermission(RECORDING_RINGTONE_CURRENT, position);
                break;

            case 2: // Notification
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(RECORDING_RINGTONE_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(RECORDING_RINGTONE_NOTIFICATION, position);
                break;

            case 3: // Alarm
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(RECORDING_RINGTONE_ALARM, position);
                else
                    requestWriteSettingsPermission(RECORDING_RINGTONE_ALARM, position);
                break;

            case 4: // Share item
                if (!shareEnabled)
                    break;

                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0)
                            {
                                String prefix = getString(R.string.listening_to, AppTheme.getAppName(this, accentIndex));
                                shareText = prefix;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 11:
                // Download, then play when done
            {
                // Only cacheable items that are not live streams can be downloaded. The play
                // intent is wrapped in a PendingIntent that is handed over with the download,
                // together with a PendingIntent for reloading the list, and the bound cache
                // service is used when available, otherwise a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Separate request codes keep the autoplay and the list-loading
                        // PendingIntents from replacing each other, since the request code is part
                        // of a PendingIntent's identity.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio479588_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);

                        Intent loadIntent = Audio479588_PlaylistManager.createLoadIntent(this, "Audio479588_playlist.json");
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no autoplay PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

            case 12:
                // Download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile( item.uri );
                            return true;
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            case 13:
                // Cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload( item.uri );
                        return true;
                    }
                }
            }
            break;

            case 14:
            case 15:
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
            {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise nothing is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(pauseIntent);
                    return true;
                }
            }
            break;

            case 17:
                // Stop
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(stopIntent);
                    return true;
                }
            }
            break;

            case 18:
                // Start over
            {
                // For the row the service is playing, the player seeks to 0 and the stored
                // position is also reset. For any other row only the cache's stored position is
                // reset, which needs the cache service. The rows are redrawn only when something
                // was reset.
                boolean handled = false;

                if (audioService != null && playlist != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean isSameTrack = isSamePlaylist ? playlist.isCurrentIndex(position) : false;

                    if (isSameTrack)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress2( playlist.getUri(position), 0 );

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2( playlist.getUri(position), 0 );
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19:
                // Delete
            {
                // Uses the bound cache service when present, otherwise sends it a DELETE intent
                // for the item's URI.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache( item.uri );
                            return true;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent( "com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Runs on every showDialog for a managed dialog. For track info it fills five sections, hiding
     * a section's heading, rule and text when its value is null or empty; the title falls back to
     * the no-title string. For the progress dialog it starts the metadata fetch that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }


                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }


                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }


                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }


                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its text; only the description branch restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackItem;
                // With no pending item the progress dialog has nothing to wait for, so its removal
                // is posted to run after preparation returns.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }


                if (item.type.isLiveStream())
                {
                    // A stream URI equal to lastBadHtml, or a null URI, skips the network fetch
                    // and shows the item with empty metadata.
                    if (!isNewStatus(item.uri))
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    MetadataCallback callback = new MetadataCallback()
                    {
                        @Override
                        public void onResult(StreamMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    currentTask = task;
                    task.execute(new String[]{ item.uri });
                    return;
                }

                pendingTrackItem = item;

                TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTrackItem = null;
                        currentTask = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // An empty or missing embedded title falls back to the
                                    // playlist item's own title.
                                    // Without readable tags (info null) the fields are empty.
                                    trackInfoTitle = (info != null && info.title.length() > 0) ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    // Local and asset tracks have no stream section, so it is
                                    // blanked.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    currentTask = task;

                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3" from the
                        // assets; a null or empty folder opens "a.mp3" directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the dialog still appears, using only
                        // the item's own title and description.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    setStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                // Anything that is neither a live stream nor an asset has its metadata read from
                // the item's URI by LocalMetadataTask.
                LocalMetadataTask task = new LocalMetadataTask(callback);
                currentTask = task;
                task.execute(new String[]{ item.uri });
            }
            break;
        }
    }


    /**
     * True only for a non-null value that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewStatus(String status)
    {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Maps the cache path stored for an item to its real file and checks that it exists;
     * CacheSyncTask calls it from a background thread.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Builds "title (album, artist, genre)" with only the parts that are present. Example: title
     * Song, album A, no artist, genre G gives "Song (A, G)". Remote items get a space and their
     * URI appended. Without a title the URI alone is used, and without either the text is empty.
     * A non-empty result passes through the listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String itemText = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasGenre = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasGenre)
                {
                    String details = itemTitle + " (";

                    if (hasAlbum)
                    {
                        details += item.album;
                        if (hasArtist)
                            details += ", " + item.artist;

                        if (hasGenre)
                            details += ", " + item.year;
                    }
                    else if (hasArtist)
                    {
                        details += item.artist;

                        if (hasGenre)
                            details += ", " + item.year;
                    }
                    else if (hasGenre)
                    {
                        details += item.year;
                    }

                    itemTitle = details + ")";
                }

                if (item.isRemote())
                    itemText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                else
                    itemText = itemTitle;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                itemText = item.uri;
            }
        }

        if (itemText.length() == 0)
            return itemText;

        String prefix = getString(R.string.listening_to, itemText);
        return prefix;
    }

    /**
     * StreamMetadata.empty() is compared by identity, so only that shared instance or null takes
     * the plain path. With metadata, the title gets two line breaks and the song title appended
     * when one is known. The description lists online or offline status (status != 0 means
     * online), current and unique listeners, peak and maximum listeners, and bitrate, one per
     * line.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastTitle;

        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            String status = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
            String description = status;
            description += newline + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners );
            description += newline + getString( R.string.metadata_peak_listeners, metadata.peakListeners );
            description += newline + getString( R.string.metadata_max_listeners, metadata.maxListeners );
            description += newline + getString( R.string.metadata_bitrate, metadata.bitrate );
            shoutcastTitle = description;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastTitle = "";
        }

        trackInfoShoutcast = shoutcastTitle;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback; the dialog work is posted to handler, which was created
     * with the activity on its thread. The task and pending item are cleared first so a cancel
     * arriving meanwhile finds nothing to stop.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setStreamTrackInfo(item, metadata);

                    trackInfoScrollY = 0;


                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (metadata == null || metadata == StreamMetadata.empty())
                        lastBadHtml = item.uri;
                }
            });
        }
    }









    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    final static private int DIALOG_TRACK_INFO = 2;

    final static private int DIALOG_GETTING_TRACK_INFO = 3;


    private final Handler handler = new Handler();

    /**
     * These values double as permission request codes, the cases in setRingtoneWithPermission and
     * onRequestPermissionsResult, and the context menu group ids 1 to 3, so all of them must stay
     * in step.
     */
    final private static int RECORDING_RINGTONE_CURRENT = 1;
    final private static int RECORDING_RINGTONE_NOTIFICATION = 2;
    final private static int RECORDING_RINGTONE_ALARM = 3;


    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
    private void startCacheSync()
    {
        if (playlist != null && cacheService != null)
        {
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the audio service
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the activity's fields through it.
         */
        Audio479588 activity;

        /**
         * Runs on a background thread and reports whether any cache entry changed. With a bound
         * service it reconciles each row: the cached flag is cleared when the file is gone or
         * storage is unreadable, a DOWNLOADED entry is marked cached or reset to NONE, QUEUED
         * entries start downloading when the network policy allows, stale PLAYING or STREAMING
         * rows become STOPPED, and the current row takes the service's state. Without a service
         * only the file reconciliation runs. Cancellation is checked before each row.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.canDownload();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent is only used together with isSamePlaylist, so the empty item just
                    // fills the gap when the service plays another list.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isSamePlaylist && isCurrent)
                        {
                            CacheItem.CacheState playingStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playingStatus = CacheItem.CacheState.STREAMING;
                                else
                                    playingStatus = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // A stopped current row is left with whatever status it already
                                // has.
                                if (!activity.audioService.isPaused())
                                    continue;

                                playingStatus = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(uri, playingStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
