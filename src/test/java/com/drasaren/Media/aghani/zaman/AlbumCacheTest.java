package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/*
 * An album screen reaches the cache: its track menu downloads a remote track from the stand-in
 * server through the bound AudioCacheService, the row then shows it downloaded, the menu offers to
 * delete it instead, and the track plays from the cached file; the screen's cache sync notices
 * when the file is gone. "Download and play" plays the download through the screen's own autoplay
 * intent, and "Delete download" removes the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumCacheTest {
    private static final String TRACK = "http://localhost:8765/track.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    private StandInServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;

    @Before
    public void host() throws Exception {
        // Port 8765 is shared: wait while another run holds it.
        for (int i = 0; server == null; i++) {
            try {
                server = StandInServer.start(new File("stubs/www"), 8765);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen binds AudioService with its START intent; any other bind is the cache's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stop() {
        // The screen's receivers are unregistered, so later tests' broadcasts don't reach it.
        controller.pause().stop().destroy();
        server.stop();
        audio.onDestroy();
        cache.onDestroy();
    }

    @Test
    public void trackMenuDownloadsARemoteTrackThatThenPlaysFromTheCache() throws Exception {
        controller = Robolectric.buildActivity(Audio479588.class).setup();
        Activity screen = controller.get();
        runServices();
        assertNull(menuItem(screen, 0, "Delete download"));
        screen.onContextItemSelected(menuItem(screen, 0, "Download"));
        runServices();
        assertTrue(cache.isCached(TRACK));

        // Coming back to the screen redraws its list.
        controller.pause().stop().restart().resume();
        runServices();
        assertNotNull(find(screen.getWindow().getDecorView(), "Downloaded"));
        assertNull(menuItem(screen, 0, "Download"));
        assertNotNull(menuItem(screen, 0, "Delete download"));

        ((View) find(screen.getWindow().getDecorView(), "Golden Waltz").getParent()).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(cache.getFilePath(TRACK)), played.get(played.size() - 1));

        // With the file gone, the screen's cache sync on the next start marks the track not
        // downloaded, so the menu offers the download again.
        assertTrue(new File(cache.getFilePath(TRACK)).delete());
        controller.pause().stop().restart().resume();
        for (int i = 0; i < 300 && cache.isCached(TRACK); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(menuItem(screen, 0, "Download"));
    }

    @Test
    public void downloadAndPlayPlaysFromTheCacheThenDeleteRemovesTheFile() throws Exception {
        controller = Robolectric.buildActivity(Audio482337.class).setup();
        Activity screen = controller.get();
        runServices();
        // Row 1 is the album's remote track.
        screen.onContextItemSelected(menuItem(screen, 1, "Download and play"));
        runServices();
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());
        assertTrue(audio.isPlaying());
        assertEquals(TRACK, audio.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        screen.onContextItemSelected(menuItem(screen, 1, "Delete download"));
        for (int i = 0; i < 300 && menuItem(screen, 1, "Download") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(menuItem(screen, 1, "Download"));
        assertFalse(file.exists());
    }

    // The long-press menu of a row, as the list builds it.
    private static MenuItem menuItem(Activity screen, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.TrackMenuListener) screen).onCreateTrackMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    // The host's part: every service the screen started runs its intent.
    private void runServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
