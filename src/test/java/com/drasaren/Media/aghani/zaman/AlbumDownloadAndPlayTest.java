package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
 * A screen's "Download and play": the bound cache downloads the remote track from the stand-in
 * server and its autoplay intent, built by the screen, plays it from the cached file; the menu then
 * offers "Delete download", which removes the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadAndPlayTest {
    private static final String TRACK = "http://localhost:8765/track.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio482337> screen;

    @Test
    public void downloadAndPlayPlaysFromTheCacheThenDeleteRemovesTheFile() throws Exception {
        StandInServer server = null;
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
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        screen = Robolectric.buildActivity(Audio482337.class).setup();
        try {
            runServices();

            // Row 1 is the album's remote track.
            screen.get().onContextItemSelected(menuItem(screen.get(), "Download and play"));
            runServices();
            File file = new File(cache.getFilePath(TRACK));
            assertTrue(file.exists());
            assertTrue(audio.isPlaying());
            assertEquals(TRACK, audio.getCurrentItem().uri);
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

            screen.get().onContextItemSelected(menuItem(screen.get(), "Delete download"));
            for (int i = 0; i < 300 && menuItem(screen.get(), "Download") == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull(menuItem(screen.get(), "Download"));
            assertFalse(file.exists());
        } finally {
            // The support library's broadcast manager outlives the test: its receivers go.
            screen.pause().stop().destroy();
            audio.onDestroy();
            cache.onDestroy();
            server.stop();
        }
    }

    private static MenuItem menuItem(Audio482337 screen, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu(menu, 1);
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
}
