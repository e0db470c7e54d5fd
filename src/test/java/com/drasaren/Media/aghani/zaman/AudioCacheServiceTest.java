/*
 * Tests for AudioCacheService covering a download that autoplays from the cache, cancelling a
 * running download, and reloading a saved cache file in a fresh service. They also cover folding a
 * screen's own cache file into the shared one. A local-broadcast receiver records each cache
 * broadcast as the last segment of its action plus its FROM_URI extra, and tests assert on that
 * list. Work the service starts is run by hand through runStartedServices. await polls a condition
 * while idling the main looper.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.drasaren.Media.aghani.zaman.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Only the download test creates it, so tearDown checks for null.
     */
    private AudioService audio;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
    };

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // A broadcast matches only if its every category is in the filter, so adding DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (audio != null) {
            audio.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Every source the player opens is recorded, which shows whether playback used the network
        // URL or the cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StandInServer server = StandInServer.start(new File("stubs/www"), port);
        try {
            String uri = "http://localhost:" + port + "/track.ogg";
            // Selecting a cache starts background load work, which must run before the cache is
            // used.
            cache.selectCache("audio_cache.dat");
            runStartedServices();
            audio = Robolectric.buildService(AudioService.class).create().get();
            audio.setPlaylist(new Playlist("album", null, Arrays.asList(new AudioItem("Track", "", uri, AudioItem.TrackType.REMOTE))));
            // The PendingIntent asks AudioService to play track 0 of the single-item playlist once
            // the download completes.
            Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
            assertTrue(cache.download(uri, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
            // Runs the download and the autoplay request it triggers.
            runStartedServices();

            File file = new File(cache.getFilePath(uri));
            assertTrue(broadcasts.contains("DOWNLOADED " + uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
            // The cached file must match the served file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/www/track.ogg").toPath()), Files.readAllBytes(file.toPath()));
            // The autoplay intent played the track, from the cached file.
            assertEquals(Arrays.asList(DataSource.toDataSource(file.getPath())), played);
            assertEquals(AudioService.PlaybackState.Playing, audio.getState());

            // Asked again, the cached track is answered at once and the service leaves the
            // foreground.
            assertTrue(cache.download(uri, false, false, null));
            assertTrue(shadowOf(cache).isForegroundStopped());

            // The delete request goes straight to onStartCommand with the FROM_URI extra naming
            // the track.
            cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
            await(() -> broadcasts.contains("DELETED " + uri));
            assertFalse(file.exists());
            assertFalse(cache.isCached(uri));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The slow server keeps the transfer open long enough to cancel it mid-way.
        String uri = slowServer();
        cache.selectCache("cancel.dat");
        runStartedServices();
        assertTrue(cache.download(uri, false, false, null));
        // The download runs on the downloader's own thread, as it does on a device.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The intent the download queued goes to a real FileDownloader instance, not through
        // runStartedServices.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File file = new File(cache.getFilePath(uri));
        // The file existing shows the transfer has started writing the partial download.
        await(() -> broadcasts.contains("DOWNLOADING " + uri) && file.exists());

        cache.cancelDownload(uri);
        // Cancelling queues a second intent, delivered to the same downloader with start id 2 so
        // it reaches the running transfer.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The partial file goes when the transfer stops.
        await(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(broadcasts.contains("DOWNLOADED " + uri));
    }

    @Test
    public void cacheFileIsLoadedBackOnRestart() throws Exception {
        String saved = "http://localhost/saved.mp3";
        String queued = "http://localhost/queued.mp3";
        cache.selectCache("restart.dat");
        runStartedServices();
        // The saved track gets a downloaded flag, state and progress; the queued one gets only a
        // state. This checks that each field survives the reload.
        cache.setDownloaded(saved, true);
        cache.setStatus(saved, CacheItem.CacheState.DOWNLOADED);
        cache.setProgress2(saved, 1234);
        cache.setStatus(queued, CacheItem.CacheState.QUEUED);
        controller.destroy();
        // Runs any work the destroy started before the in-memory map is dropped.
        runStartedServices();

        // A new process starts with no maps in memory, so the next service reads the file.
        AudioCacheService.putCacheMap("restart.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.selectCache("restart.dat");
        runStartedServices();
        assertTrue(again.isCached(saved));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(saved).state);
        assertEquals(1234, again.getCacheItem(saved).progress);
        assertEquals(CacheItem.CacheState.QUEUED, again.getCacheItem(queued).state);
        // The load broadcast carries no FROM_URI, hence "null".
        assertTrue(broadcasts.contains("LOADED null"));
    }

    @Test
    public void mergeAndDeleteFoldsAScreensOwnCacheIntoTheSharedOneOnce() throws Exception {
        String uri = "http://localhost/own.mp3";
        // The screen's own file is written under the app's files directory, where mergeAndDelete
        // looks it up by name.
        File own = app.getFileStreamPath("Audio1_cache.dat");
        AudioCacheMap ownMap = new AudioCacheMap(null);
        ownMap.setFileName(uri, "own.mp3");
        ownMap.setDownloaded(uri, true);
        ownMap.write(own);
        cache.selectCache("shared.dat");
        runStartedServices();

        cache.mergeAndDelete("Audio1_cache.dat");
        runStartedServices();
        assertTrue(cache.isCached(uri));
        await(() -> !own.exists());
        // The merged file is marked gone, so it is not loaded again.
        cache.mergeAndDelete("Audio1_cache.dat");
        // The second call starts no service, so nothing is read or deleted again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Runs each background service that was started, as the system would, one after another. */
    private void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The loop drains intents until none is left, including those started while earlier ones
        // were handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService intents reach the test's instance only once it exists. Other intents
            // that are not for an IntentService are taken off the queue without being run.
            if (type == AudioService.class && audio != null) {
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms. The last idle and assert run even after a timeout, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A server that sends a long track slowly, until the client hangs up. */
    private static String slowServer() throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // The request is never read, so any path gets the same reply. Try-with-resources
            // closes the listening socket after the single connection.
            try (ServerSocket listening = server; Socket socket = listening.accept(); OutputStream out = socket.getOutputStream()) {
                // The header promises 100,000,000 bytes. At 65,536 bytes per 5 ms round that is
                // about 1,526 rounds, over 7 s, so the cancel lands mid-transfer.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                byte[] chunk = new byte[65536];
                while (true) {
                    // Writing fails once the client closes the connection, which ends the loop
                    // through the catch.
                    out.write(chunk);
                    Thread.sleep(5);
                }
            } catch (Exception hungUp) {
                // The download was stopped.
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/long.mp3";
    }
}
