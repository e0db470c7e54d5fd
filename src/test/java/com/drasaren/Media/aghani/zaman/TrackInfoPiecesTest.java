/*
 * Runs the same two track-info checks against three album screens, each paired with the title of
 * its live stream track. Before each test it starts the server on port 8765, retrying while the
 * port is busy. It also gives every media source a fixed duration and hands the screens working
 * binders for AudioService and AudioCacheService. waitFor drives everything: it idles the main
 * looper, runs each intent the screen starts on a single cached instance of that service, and
 * polls a condition until it yields a value. After each test the screen, the services and the
 * server are shut down.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The branches of the track-info pieces of the three album screens written from them (479172,
 * 482338, 482343; AlbumScreensTest opens, plays and shows track info on them): an unreadable
 * status page ($16) and no pending track ($19). The test does the host's part: it runs the
 * services the screen starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoPiecesTest {
    /**
     * Names each run after its screen, the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        return Arrays.asList(new Object[][] {
                // screen, its live stream
                {"Audio479172", "Radio Seventies Live"},
                {"Audio482338", "Radio Forties Live"},
                {"Audio482343", "Radio Thirties Live"}});
    }

    private final String screenName;
    private final String stream;
    /**
     * One instance per service class name, so binders, started intents and the tear-down all reach
     * the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    private Application app;
    private StandInServer server;
    /**
     * Kept so that tearDown can pause, stop and destroy the screen it opened.
     */
    private ActivityController<? extends Activity> controller;

    public TrackInfoPiecesTest(String screenName, String stream) {
        this.screenName = screenName;
        this.stream = stream;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 8765 is shared: wait while another test run holds it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StandInServer.start(new File("stubs/www"), 8765);
            } catch (java.net.BindException busy) {
                if (tries > 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        // Every data source reports a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The screens bind AudioService with its START or PLAY intent.
        Service audio = service(AudioService.class.getName());
        String start = "com.drasaren.Media.aghani.zaman.audio.action.START";
        for (String action : new String[] {start, AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        // Any other bind is the cache's.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class.getName()).onBind(null));
    }

    @After
    public void tearDown() {
        // The screen's receivers are unregistered, so later tests' broadcasts don't reach it.
        controller.pause().stop().destroy();
        // Each service created by service() is destroyed, including any that only handled started
        // intents.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Null when the first test stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void streamWithoutStatusPageShowsItsTitleAndIsRememberedAsBad() throws Exception {
        // With the server gone, the screen cannot read the stream's status page.
        server.stop();
        server = null;
        Activity screen = open();
        final RecyclerView list = find(screen, RecyclerView.class);
        View dialog = trackInfo(list, stream);
        // $16 heard the unreadable page (-1): the title alone, and the url kept as bad.
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertEquals(stream, title.getText().toString());
        // Looks the field up on the screen's own class, so it must be declared there rather than
        // inherited.
        Field lastBadHtml = screen.getClass().getDeclaredField("lastBadHtml");
        assertEquals("http://localhost:8765/stream", lastBadHtml.get(screen));
    }

    private Activity open() throws Exception {
        // setup() takes the screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(Class.forName(
                "com.drasaren.Media.aghani.zaman." + screenName).asSubclass(Activity.class)).setup();
        return controller.get();
    }

    /** Long-presses the track's row, taps "Track info" and waits for the info dialog. */
    private View trackInfo(RecyclerView list, String track) throws Exception {
        // Waits until the stream's row has been laid out, then long-presses it to open the track
        // menu.
        waitFor(() -> row(list, track)).performLongClick();
        // The track menu is the latest shown dialog that holds a ListView.
        ListView menu = waitFor(() -> find(latestDialog(), ListView.class));
        int info = indexOf(menu, "Track info");
        // Clicks the child at the item's position, which assumes the menu starts at position 0 and
        // is not scrolled.
        menu.performItemClick(menu.getChildAt(info), info, info);
        // Done once the showing dialog contains the track-info title view.
        return waitFor(() -> {
            View shown = latestDialog();
            return shown != null && shown.findViewById(R.id.title_text) != null ? shown : null;
        });
    }

    @Test
    public void trackInfoWithNoPendingTrackClosesWithToast() throws Exception {
        Activity screen = open();
        // Dialog 3 restored with no track to fetch (as after a restart): $19 closes it with a
        // toast.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the dialog without dismissing it: the track-info
        // dialog (2) is what must not open.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Runs the intents the screen starts on one instance of each service, and waits for tasks. */
    private <T> T waitFor(Callable<T> condition) throws Exception {
        // Up to 200 rounds: a round that runs a started service moves straight to the next round,
        // so pending intents are drained before the condition is checked; only rounds with nothing
        // started check and sleep 50 ms, at most about 10 s in all.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Service service = service(intent.getComponent().getClassName());
                // onHandleIntent is protected, so it is looked up on the concrete class and called
                // reflectively.
                if (service instanceof IntentService) {
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Passes the round number as the start id.
                    service.onStartCommand(intent, 0, i);
                }
                continue;
            }
            T result = condition.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        // Created and started on first request only, so later calls return the same instance.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog is showing, which makes waitFor keep polling.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static View row(RecyclerView list, String title) {
        // Measures and lays out at exactly 480 by 800 px; the list has no child rows until laid
        // out, and only rows that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.audio_row_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view) {
        // Collects the text of every shown TextView, depth first, one per line.
        StringBuilder all = new StringBuilder(view instanceof TextView && view.isShown()
                ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches an adapter item by its string form and fails the test if none matches.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static <V extends View> V find(Activity activity, Class<V> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Pre-order search: the view itself is checked before its children, and the first match
        // wins.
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
