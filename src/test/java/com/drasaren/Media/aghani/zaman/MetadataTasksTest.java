/*
 * Tests the background metadata tasks. MetadataFetchTask reads a stream's status page from a
 * StandInServer on port 8765, which serves files from a folder, and reports through
 * MetadataCallback. AssetMetadataTask and LocalMetadataTask read tags through the shadow
 * MediaMetadataRetriever and report a TrackInfo, or null. fetch waits for the task and then idles
 * the main looper so the callbacks have run before its list is read.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Results and errors in arrival order; errors are stored as "url code".
     */
    private final List<Object> heard = new ArrayList<>();
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private final MetadataCallback callback = new MetadataCallback() {
        public void onResult(StreamMetadata metadata) {
            heard.add(metadata);
        }

        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    private List<Object> fetch(String url) throws Exception {
        heard.clear();
        // get() waits for the background work; idling the main looper then lets the results posted
        // to it reach the callback.
        new MetadataFetchTask(callback).execute(url).get();
        ShadowLooper.idleMainLooper();
        return heard;
    }

    @Test
    public void streamStatusIsReadFromTheStationsStatusPage() throws Exception {
        server = StandInServer.start(new File("stubs/www"), 8765);
        StreamMetadata metadata = (StreamMetadata) fetch(STREAM).get(0);
        // A readable status page yields exactly one result and no error.
        assertEquals(1, heard.size());
        assertEquals("Stand-in Singer - Evening Song", metadata.getSongTitle());
        assertEquals(1, metadata.status);
        assertEquals(3, metadata.currentListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(7, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(64, metadata.bitrate);
    }

    @Test
    public void failedStatusPageReportsTheUrlThenAnswersEmpty() throws Exception {
        File folder = Files.createTempDirectory("station").toFile();
        server = StandInServer.start(folder, 8765);
        // Each failure gives two entries: the URL with a code, then the shared
        // StreamMetadata.empty() instance. An empty folder and an unreachable server both give -1,
        // and a page without a status gives -3.
        assertEquals(STREAM + " -1", fetch(STREAM).get(0));   // 404
        assertSame(StreamMetadata.empty(), heard.get(1));
        Files.write(new File(folder, "7.html").toPath(), "<html><body>Not here</body></html>".getBytes());
        assertEquals(STREAM + " -3", fetch(STREAM).get(0));   // no status in the page
        assertSame(StreamMetadata.empty(), heard.get(1));
        // Cleared so that the @After method does not stop the server a second time.
        server.stop();
        server = null;
        assertEquals(STREAM + " -1", fetch(STREAM).get(0));   // unreachable
        assertSame(StreamMetadata.empty(), heard.get(1));
    }

    @Test
    public void assetTagsAreReadAndAnUnreadableFileAnswersNull() throws Exception {
        File file = new File("stubs/www/track.ogg");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Robolectric's retriever reads no real file: it answers the tags given for the source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Stand-in Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1960");
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoListener listener = new TrackInfoListener() {
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        };
        new AssetMetadataTask(listener).execute(asset).get();
        ShadowLooper.idleMainLooper();
        TrackInfo info = infos.get(0);
        assertEquals("Stand-in Tone", info.title);
        assertEquals("Stand-in Singer", info.artist);
        // The album tag was never given, so it comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("1960", info.year);

        // Makes reading this path throw; the local task is then expected to pass null to the
        // listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.ogg"),
                new IllegalArgumentException());
        new LocalMetadataTask(listener).execute("/sdcard/gone.ogg").get();
        ShadowLooper.idleMainLooper();
        assertNull(infos.get(1));
    }
}
