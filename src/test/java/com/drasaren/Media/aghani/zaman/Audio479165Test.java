package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/*
 * Album 479165 ("Songs of Dawn": a bundled tone, a live stream and a feed of two episodes), one
 * test per job of its screen, through the real activity and services. The host binds AudioService
 * and runs the services the screen starts (Robolectric does neither by itself). Jobs that the
 * other album screens repeat are tested here only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio479165Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name per test, created lazily by service(). Binding and the
     * intents run by waitFor both reach this same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every controller opened in a test, so tearDown can destroy each one. A test that destroys a
     * screen itself removes it here first.
     */
    private final List<ActivityController<Audio479165>> screens = new ArrayList<>();
    private StandInServer server;
    private AudioService audio;
    /**
     * The most recently opened screen; open() and the recreate step reassign it.
     */
    private Audio479165 screen;

    @Before
    public void host() throws Exception {
        server = StandInServer.start(new File("stubs/www"), 8765);
        // MediaInfo takes a duration of 30000 ms and a preparation delay of 0, so a 12000 ms seek
        // lands inside the track and playback starts without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Built through service() so the bound instance is the one waitFor later hands started
        // intents to.
        audio = (AudioService) service(AudioService.class.getName());
        // The shadow matches bind requests by intent, action included, so each action the screen
        // binds with needs its own entry pointing at the same binder.
        for (String action : new String[] {"com.drasaren.Media.aghani.zaman.audio.action.START", AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class.getName()).onBind(null));
        // Ringtone and sound setting need writable external storage; one test switches the state
        // to removed to check the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
        // The screens stop, so their receivers leave the process-wide LocalBroadcastManager, and
        // AudioService keeps its running instance in a static field, which later tests would meet.
        for (ActivityController<Audio479165> controller : screens) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    @Test
    public void launcherListsTheAlbumAndOpensItsTrackList() throws Exception {
        Activity launcher = Robolectric.setupActivity(Activity000.class);
        ListView albums = find(launcher.getWindow().getDecorView(), ListView.class);
        // The scan keeps the last row whose label equals the title; position stays -1 if no album
        // matches.
        int position = -1;
        for (int i = 0; i < albums.getCount(); i++) {
            position = "Songs of Dawn".equals(String.valueOf(albums.getItemAtPosition(i))) ? i : position;
        }
        // The position doubles as the row id.
        albums.performItemClick(albums.getChildAt(position), position, position);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio479165.class.getName(), open.getComponent().getClassName());
        // The screen is built from the launcher's own intent, so it sees whatever extras the
        // launcher put there.
        screens.add(Robolectric.buildActivity(Audio479165.class, open).setup());
        screen = screens.get(0).get();
        assertEquals("Songs of Dawn", screen.getTitle().toString());
        // The bundled tone and the stream as listed, the feed expanded into its episodes.
        waitFor(() -> row(3));
        // Row order is the bundled tone, the stream, then the feed's two episodes.
        String[] titles = {"Dawn Tone", "Dawn Radio", "Episode One", "Episode Two"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.audio_row_title));
        }
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        play(0);
        assertEquals("Dawn Tone", audio.getCurrentItem().title);
        assertEquals("Dawn Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        play(0);
        click(R.id.pause);
        // waitFor stops only on a non-null answer, so each boolean condition maps false to null.
        waitFor(() -> audio.isPaused() ? true : null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        waitFor(() -> audio.isPlaying() ? true : null);
        // Stop is an options menu item rather than a view, so it is clicked through the shadow.
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped() ? true : null);
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void previousAndNext() throws Exception {
        play(0);
        click(R.id.next);
        // && binds tighter than ?:, so this answers true only when the title matches and the
        // service is playing.
        waitFor(() -> "Dawn Radio".equals(audio.getCurrentItem().title) && audio.isPlaying() ? true : null);
        click(R.id.prev);
        waitFor(() -> "Dawn Tone".equals(audio.getCurrentItem().title) && audio.isPlaying() ? true : null);
    }

    @Test
    public void trackMenuPlaysATrackThenPausesIt() throws Exception {
        open();
        // Row 2 is the feed's first episode.
        trackMenu(2, "Play");
        waitFor(() -> audio.isPlaying() ? true : null);
        assertEquals("Episode One", audio.getCurrentItem().title);
        trackMenu(2, "Pause");
        waitFor(() -> audio.isPaused() ? true : null);
    }

    @Test
    public void seekMovesThePlayerAndTheTime() throws Exception {
        play(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 12000 ms is 12 s,
        // which the time label shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        waitFor(() -> audio.getPosition() == 12000 ? true : null);
        assertEquals("0:12", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAfterARestart() throws Exception {
        play(0);
        // The sequence turns shuffle on from the menu and sets repeat-one from the indicator. It
        // then sets repeat-all from the menu and taps the shuffle indicator twice, off and back
        // on, so the final state is shuffle on with repeat all.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);

        // remove(0) takes the controller out of the list so tearDown does not destroy it a second
        // time.
        screens.remove(0).pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the state as the new
        // screen sees it.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAnswersAsTheCodeSays() throws Exception {
        // With the first episode playing, the menu answers with the no_current_track toast.
        play(2);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner() throws Exception {
        open();
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the feed reloads, the refresh item carries an action view, the spinner. It is
        // cleared once the reload ends.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        waitFor(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() == null ? true : null);
        // waitFor returns the row itself, so its title can be read at once.
        assertEquals("Episode Two", text(waitFor(() -> row(3)), R.id.audio_row_title));
    }

    @Test
    public void afterRefreshTheRowsFollowPlayback() throws Exception {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() == null ? true : null);
        click(R.id.next);
        waitFor(() -> "Dawn Radio".equals(audio.getCurrentItem().title) && audio.isPlaying() ? true : null);
        // After a refresh, only the row of the playing stream shows Playing, and stopping clears
        // every row.
        assertEquals(Arrays.asList("", "Playing", "", ""), rowStates());
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.isStopped() ? true : null);
        assertEquals(Arrays.asList("", "", "", ""), rowStates());
    }

    @Test
    public void shareTellsThePlayingTrackAndATrackOfTheList() throws Exception {
        play(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One http://localhost:8765/track.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
        trackMenu(0, "Share");
        assertEquals("Listening to Dawn Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        open();
        View info = trackInfo(0);
        assertEquals("Dawn Tone", text(info, R.id.title_text));
        assertEquals("A short bundled tone.", text(info, R.id.description_text));
        // A bundled track has no station status, so that text view is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aRestartWhileABundledTracksInfoLoadsKeepsTheScreen() throws Exception {
        open();
        // The tag reader waits, so the restart comes before the info does.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ListView menu = menu(0);
        int info = index(menu, "Track info");
        menu.performItemClick(menu.getChildAt(info), info, info);
        // The controller in screens now holds the recreated activity, which tearDown destroys.
        screen = screens.get(0).recreate().get();
        // Android shows the progress dialog (3) again at once, while the list is still loading.
        screen.showDialog(3);
        // Reaching the fourth row shows the recreated screen loaded its list despite the pending
        // task and the reshown dialog.
        waitFor(() -> row(3));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        open();
        View info = trackInfo(1);
        assertEquals("Dawn Radio\n\nStand-in Singer - Evening Song", text(info, R.id.title_text));
        // startsWith allows more status lines after the listener count.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online\nListeners: 3 (5 unique)"));
    }

    @Test
    public void anEmptyTitleShowsTheNoTitleText() throws Exception {
        open();
        ((PlaylistAdapter) find(screen.getWindow().getDecorView(), RecyclerView.class).getAdapter()).getItem(0).title = "";
        assertEquals(screen.getString(R.string.track_has_no_title), text(trackInfo(0), R.id.title_text));
    }

    @Test
    public void setAsRingtoneAsksForTheWriteSettingsGrantFirst() throws Exception {
        open();
        // MODE_ERRORED makes the write-settings check fail, so the screen asks before setting the
        // ringtone.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ((Button) ask.findViewById(android.R.id.button1)).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.drasaren.Media.aghani.zaman", settings.getDataString());
        // The grant is given before the result is delivered, so the screen's recheck passes and
        // the ringtone gets set.
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The wait ends once the default ringtone URI is non-null.
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsNotificationAndAlarmSound() throws Exception {
        open();
        trackMenu(0, "Set as notification sound");
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        trackMenu(0, "Set as alarm sound");
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamCantBecomeARingtoneAndNothingIsSetWithoutStorage() throws Exception {
        open();
        trackMenu(1, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        trackMenu(0, "Set as alarm sound");
        assertEquals("No external storage: can't set the alarm sound", ShadowToast.getTextOfLatestToast());
        // No service intent is pending, which shows neither refusal started background work.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void thePlaybackNotificationShowsWhilePlaying() throws Exception {
        play(0);
        assertTrue(String.valueOf(shadowOf(audio).getLastForegroundNotification().extras
                .getCharSequence("android.text")).contains("Dawn Tone"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> shadowOf(audio).isForegroundStopped() ? true : null);
    }

    // Opens the screen and waits for its list (the feed's episodes come from the stand-in server).
    private void open() throws Exception {
        // Built without extras, unlike the launcher path.
        screens.add(Robolectric.buildActivity(Audio479165.class).setup());
        screen = screens.get(screens.size() - 1).get();
        // Row 3, the second episode, exists only after the feed has been expanded.
        waitFor(() -> row(3));
    }

    private void play(int position) throws Exception {
        open();
        row(position).performClick();
        waitFor(() -> audio.isPlaying() ? true : null);
    }

    // The user's answer on the system's write-settings screen.
    private void canWriteSettings(int mode) {
        // The mode is set for this process's uid and package, the pair the write-settings check
        // uses.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller checks any state.
        ShadowLooper.idleMainLooper();
    }

    private View trackInfo(int position) throws Exception {
        trackMenu(position, "Track info");
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A progress dialog may show first. The wait continues until the latest showing dialog
            // contains title_text, then returns its decor view.
            return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) != null
                    ? dialog.getWindow().getDecorView() : null : null;
        });
    }

    // Long-presses a row and taps an entry of its track menu.
    private void trackMenu(int position, String entry) throws Exception {
        ListView menu = menu(position);
        int i = index(menu, entry);
        // The item index is also passed as the row position and id.
        menu.performItemClick(menu.getChildAt(i), i, i);
        ShadowLooper.idleMainLooper();
    }

    // Long-presses a row and answers its track menu.
    private ListView menu(int position) {
        row(position).performLongClick();
        // The track menu is the latest dialog, and its entries are the first ListView inside it.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    private static int index(ListView menu, String entry) {
        for (int i = 0; i < menu.getCount(); i++) {
            // contentEquals compares against the item title as a CharSequence, whatever its
            // concrete type.
            if (entry.contentEquals(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        // A missing entry fails the test and names the entry.
        throw new AssertionError(entry + " not in the track menu");
    }

    private View row(int position) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
        // The list is measured and laid out by hand at 480 by 1600 px so all four rows are bound.
        // findViewByPosition returns null for a position with no view yet, which is what lets
        // waitFor poll on row(3).
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private List<String> rowStates() {
        List<String> states = new ArrayList<>();
        // Four rows, matching the album's four items.
        for (int i = 0; i < 4; i++) {
            states.add(text(row(i), R.id.audio_row_state));
        }
        return states;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Runs the main looper and the services the screen starts until the condition answers.
    private <T> T waitFor(Callable<T> condition) throws Exception {
        // Up to 200 rounds with 20 ms sleeps, about 4 s of waiting before the timeout.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // At most one started intent is taken per round. The continue skips the condition
            // check and sleep, so all pending work runs before the condition is asked.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Service service = service(intent.getComponent().getClassName());
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is reached by reflection and runs on the
                    // test thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // The round number serves as the start id.
                    service.onStartCommand(intent, 0, i);
                }
                continue;
            }
            T result = condition.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private Service service(String name) throws Exception {
        if (!services.containsKey(name)) {
            // The service is built and created on first request, then reused under its class name
            // for the rest of the test.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
        }
        return services.get(name);
    }

    /**
     * A depth-first search returning the first view of the type in child order, or null if there
     * is none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
