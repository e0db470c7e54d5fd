/*
 * One parameterized run per album screen, named by its album title. host starts StandInServer on
 * port 8765, gives every media source a 30-second length and wires the binds to two service
 * instances it creates itself. open goes through the launcher to the screen and waits for the
 * track's row; trackMenu drives the long-press menu; runServices replays the service starts the
 * screen made. Each test then checks the shared AudioService instance directly.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/*
 * The album screens, each opened from the launcher as the app runs: the host binds and starts
 * the real services (Robolectric does neither by itself), a track is tapped and must play through
 * AudioService, then its track info must open; from the track menu a track plays and pauses
 * (Audio479165 has its own tests).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AlbumScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Songs of the Sixties", "Village Dance", "Village Dance"},     // asset
                {"Radio Nights", "Night Radio", "Stand-in Singer - Evening Song"},  // stream status page
                {"Old Songs Podcast", "Episode One", "Episode One"},         // feed, expanded
                {"Golden Records", "Golden Waltz", "Golden Waltz"},          // remote file
                {"Songs of the Evening", "Evening Tone", "Evening Tone"},
                {"Songs of the Morning", "Episode One", "Episode One"},
                {"Songs of the Night", "Night Radio Live", "Stand-in Singer - Evening Song"},
                {"Songs of Noon", "Episode Two", "Episode Two"},
                {"Songs of the Fifties", "Morning Song", "Morning Song"},       // asset: tags
                {"Radio Hour", "Radio Hour Live", "Stand-in Singer - Evening Song"},
                {"Evening Tunes", "Evening Radio", "Stand-in Singer - Evening Song"},
                {"Podcast Classics", "Episode One", "Episode One"},
                {"Old Records", "Episode One", "Episode One"},
                // the screens written from their pieces: $16 stream status, $17 file tags
                {"Songs of the Seventies", "Radio Seventies Live", "Stand-in Singer - Evening Song"},
                {"Songs of the Forties", "Forties Tone", "A short bundled tone"},
                {"Songs of the Thirties", "Radio Thirties Live", "Stand-in Singer - Evening Song"},
        });
    }

    /**
     * album must equal a launcher entry and the screen title; track is found by substring among
     * the screen's views and must equal the playing item's title; info is a substring the track
     * info dialog must show.
     */
    private final String album;
    private final String track;
    private final String info;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Set by open; stays null if a test fails before a screen is built, which stop checks.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public AlbumScreensTest(String album, String track, String info) {
        this.album = album;
        this.track = track;
        this.info = info;
    }

    @Before
    public void host() throws Exception {
        // Port 8765 is shared: wait while another run holds it.
        for (int i = 0; server == null; i++) {
            try {
                server = StandInServer.start(new File("stubs/www"), 8765);
            } catch (java.net.BindException e) {
                // 600 tries 100 ms apart give another run about a minute to free the port before
                // the BindException fails the test.
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // MediaInfo(30000, 0): a 30-second duration and no preparation delay for every data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // These two instances answer every bind and every replayed start, so assertions can read
        // their state.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind AudioService with its START intent; any other bind is the cache's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stop() {
        // The screen's receivers are unregistered, so later tests' broadcasts don't reach it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        // server is still null when host threw before the server started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void opensFromTheLauncherPlaysAndShowsTrackInfo() throws Exception {
        View row = open();
        row.performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(track, audio.getCurrentItem().title);

        trackMenu(row, "Track info");
        Dialog dialog = null;
        // find(null, ...) returns null, since null is neither a TextView nor a ViewGroup, so the
        // first pass always idles; up to 300 passes of 10 ms give the dialog about 3 seconds to
        // show info.
        for (int i = 0; i < 300 && find(dialog == null ? null : dialog.getWindow().getDecorView(), info) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertNotNull(info + " shown", find(dialog.getWindow().getDecorView(), info));
    }

    @Test
    public void trackMenuPlaysATrackThenPausesIt() throws Exception {
        View row = open();
        trackMenu(row, "Play");
        assertTrue(audio.isPlaying());
        assertEquals(track, audio.getCurrentItem().title);
        // trackMenu asserts the entry exists, so the menu must offer Pause once the track plays.
        trackMenu(row, "Pause");
        assertTrue(audio.isPaused());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() throws Exception {
        open();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // A second instance of the same screen, with the same intent; create, start and stop run
        // back to back with no idle of the main looper, so it stops before the test lets any
        // posted work run.
        ActivityController<? extends Activity> quick =
                Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create().start().stop();
        // Equal counts mean every bind the quick screen made was undone by its stop.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        // Only the quick screen is destroyed here; the first one is destroyed by stop.
        quick.destroy();
    }

    // Opens the album from the launcher and answers the row of this test's track.
    private View open() throws Exception {
        Activity launcher = Robolectric.setupActivity(Activity000.class);
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // index stays -1 when no entry matches; with duplicate entries the last one wins.
        int index = -1;
        for (int i = 0; i < albums.getCount(); i++) {
            if (album.equals(albums.getItemAtPosition(i))) {
                index = i;
            }
        }
        albums.performItemClick(null, index, index);
        // Robolectric records the launcher's startActivity instead of launching, so the screen is
        // built here from that recorded intent.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        screen = controller.get();
        assertEquals(album, screen.getTitle().toString());

        // A feed album lists its episodes once the manager's expansion has come back.
        View row = null;
        // Server answers come back on other threads, so each pass replays started services, sleeps
        // 10 ms and searches again, about 300 passes in all.
        for (int i = 0; i < 300 && row == null; i++) {
            runServices();
            Thread.sleep(10);
            row = find(screen.getWindow().getDecorView(), track);
        }
        assertNotNull(track + " listed", row);
        // The row is taken to be the title's parent, the view the tests click and long-press.
        return (View) row.getParent();
    }

    // Long-presses the row and taps the entry of its track menu.
    private void trackMenu(View row, String entry) throws Exception {
        assertTrue(row.performLongClick());
        // Robolectric shows the context menu as a dialog, so the menu's ListView is found inside
        // the latest dialog.
        ListView menu = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int index = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            // Titles are CharSequences, hence contentEquals; if an entry appears twice, the last
            // one is used.
            index = entry.contentEquals(((MenuItem) menu.getItemAtPosition(i)).getTitle()) ? i : index;
        }
        assertTrue(entry + " in the track menu", index >= 0);
        menu.performItemClick(menu.getChildAt(index), index, index);
        // Whatever the entry started is replayed before the test asserts on the services.
        runServices();
    }

    // The host's part: every service the screen started runs its intent.
    private void runServices() throws Exception {
        // onHandleIntent is protected; with setAccessible the test runs it on its own thread
        // instead of IntentService's worker.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idling first lets posted work issue its startService calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A replayed intent may start further services; the loop drains those too until no started
        // intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Any other IntentService gets a fresh instance per intent and runs at once; a
                // started service that is none of these is taken off the queue and skipped.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                handle.invoke(service, intent);
            }
            // Idling after each intent delivers the broadcasts and callbacks it posted before the
            // next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search in child order; the first view of the type wins, and a null view finds
     * nothing.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // A substring match: "Episode One" also finds a view whose text is "Episode One (repeat)".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
