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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Albums 481523, 482326, 482329 and 482334 (two with a live stream, two with a feed that the
 * playlist manager expands): each opens from the launcher, plays a track through AudioService and
 * shows its track info. The test does the host's part: it runs the services the screen starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensIssue8Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        return Arrays.asList(new Object[][] {
                {"Songs of the Evening", "Evening Tone"},
                {"Songs of the Morning", "Episode One"},
                {"Songs of the Night", "Old Song Three"},
                {"Songs of Noon", "Episode Two"}});
    }

    private final String album;
    private final String track;
    private final Map<String, Service> services = new HashMap<>();
    private Application app;
    private StandInServer server;

    public AlbumScreensIssue8Test(String album, String track) {
        this.album = album;
        this.track = track;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(new File("stubs/www"), 8765);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The screens bind AudioService with its START or PLAY intent.
        Service audio = service(AudioService.class.getName());
        for (String action : new String[] {"com.drasaren.Media.aghani.zaman.audio.action.START",
                AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        // and AudioCacheService with its own START intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class.getName()).onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensFromLauncherPlaysAndShowsTrackInfo() throws Exception {
        Activity launcher = Robolectric.setupActivity(Activity000.class);
        ListView albums = find(launcher, ListView.class);
        int position = indexOf(albums, album);
        albums.performItemClick(albums.getChildAt(position), position, position);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                .setup().get();
        assertEquals(album, screen.getTitle().toString());

        final RecyclerView list = find(screen, RecyclerView.class);
        View row = waitFor(() -> row(list, track));
        row.performClick();
        final AudioService audio = (AudioService) services.get(AudioService.class.getName());
        waitFor(() -> audio.isPlaying() ? Boolean.TRUE : null);
        assertEquals(track, audio.getCurrentItem().title);

        row(list, track).performLongClick();
        ListView menu = waitFor(() -> find(latestDialog(), ListView.class));
        int info = indexOf(menu, "Track info");
        menu.performItemClick(menu.getChildAt(info), info, info);
        TextView title = waitFor(() -> {
            View dialog = latestDialog();
            return dialog != null ? (TextView) dialog.findViewById(R.id.title_text) : null;
        });
        assertTrue(title.getText().toString().startsWith(track));
    }

    /** Runs the intents the screen starts on one instance of each service, and waits for tasks. */
    private <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Service service = service(intent.getComponent().getClassName());
                if (service instanceof IntentService) {
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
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
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static View row(RecyclerView list, String title) {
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

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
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
