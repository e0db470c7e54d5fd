/*
 * Tests the generated playlist managers through reflection and checks how AudioService takes in
 * loaded playlists. Each manager class is found by name, attached to a context whose Resources
 * serve string arrays from the test's table, and sent intents straight to onHandleIntent. Every
 * manager's broadcasts go to one recorder, and handle turns them into short "NAME STATUS" strings.
 * The manager keeps its playlist in a static field, which the tests set before EXPAND and read
 * after each step.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Drives each playlist manager with its intents, as the album screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.drasaren.Media.aghani.zaman.";
    static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Six-digit ids, used to build both the class names "Audio<id>_PlaylistManager" and each
     * manager's action and broadcast prefixes.
     */
    static final String[] MANAGERS = {"478845", "479165", "479172", "479201", "479525", "479579",
            "479588", "481523", "482326", "482329", "482334", "482337", "482338", "482343",
            "482368", "482388", "482390", "482393"};

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;
    /**
     * Row resId - 1 answers string-array id resId. Ids 1 to 4 are the only valid ones.
     */
    private String[][] arrays;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A two-item RSS feed; its file URI is the album's second file, so expanding gives four
        // tracks: a.ogg, "One", "Two" and the stream.
        File feed = File.createTempFile("feed", ".xml");
        try (FileWriter w = new FileWriter(feed)) {
            w.write("<rss><channel><item><title>One</title><enclosure url=\"http://localhost:1/1.mp3\"/>"
                    + "</item><item><title>Two</title><enclosure url=\"http://localhost:1/2.mp3\"/>"
                    + "</item></channel></rss>");
        }
        // Resource ids 1 to 4: the album's files, titles, descriptions and track types.
        arrays = new String[][] {
                {"a.ogg", feed.toURI().toString(), "http://localhost:1/live"},
                {"A", "Feed", "Live"}, {"", "", ""}, {"asset", "feed", "stream"}};
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects any intent whose categories it doesn't list, so broadcasts that
        // carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String id : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(PREFIX + "Audio" + id + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * attachBaseContext is protected, hence the reflection. onCreate is called after the context
     * is attached so that the manager sees the overridden Resources.
     */
    private IntentService manager(String id) throws Exception {
        IntentService m = (IntentService) Class.forName(PREFIX + "Audio" + id + "_PlaylistManager")
                .getDeclaredConstructor().newInstance();
        final Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public String[] getStringArray(int resId) {
                // Any id other than 1 to 4 throws ArrayIndexOutOfBoundsException.
                return arrays[resId - 1];
            }
        };
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(m, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        m.onCreate();
        return m;
    }

    /** The manager's static playlist, whatever the manager calls it. */
    private static Field playlistField(IntentService m) {
        // Returns the first static Playlist field; getDeclaredFields has no set order, so a class
        // with two would give either one.
        for (Field f : m.getClass().getDeclaredFields()) {
            if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new AssertionError("no static playlist in " + m.getClass());
    }

    /** Handles one intent and returns the broadcasts it sent, as "NAME" or "NAME STATUS". */
    private List<String> handle(IntentService m, String action, Object... extras) throws Exception {
        // Characters 5 to 10 of "Audio479165_PlaylistManager" are "479165", which relies on every
        // id having six digits.
        String id = m.getClass().getSimpleName().substring(5, 11);
        Intent intent = new Intent(PREFIX + "Audio" + id + ".PlaylistManager.action." + action);
        // Extras come as name and value pairs. An odd count throws, and any value that is not an
        // Integer, Long, Boolean or String fails the cast.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer)
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Long)
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        Method onHandleIntent = m.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs on the test thread, so the work is done when the call returns; idling then delivers
        // the local broadcasts.
        onHandleIntent.invoke(m, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            String status = b.getStringExtra(EXTRA + "STATUS");
            names.add(status == null ? name : name + " " + status);
        }
        // Cleared so each call returns only the broadcasts it caused.
        broadcasts.clear();
        return names;
    }

    /**
     * A playlist that has only its settings, so the tests can check that expanding keeps the id,
     * owner, shuffle and repeat modes.
     */
    private Playlist template(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio" + id + "/playlist_" + id;
        expander.ownerClassName = PREFIX + "Audio" + id;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return expander.build();
    }

    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // A file holding only "{", written once and used by every manager's bad-load case.
        try (FileWriter w = new FileWriter(app.getFileStreamPath("bad.json"))) {
            w.write("{");
        }
        for (String id : MANAGERS) {
            IntentService m = manager(id);
            Field current = playlistField(m);
            String file = "Audio" + id + "_playlist.json";
            current.set(null, template(id));

            // The id is the assertion message, so a failure names the manager. Expanding with save
            // requested sends EXPANDED and then SAVED.
            assertEquals(id, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, "EXPAND",
                    "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3,
                    "TRACK_TYPES_RES_ID", 4, "FILENAME", file, "SAVE_AFTER_EXPANDING", true));
            Playlist expanded = (Playlist) current.get(null);
            assertEquals(id, 4, expanded.size());
            // Index 2 is the feed's second item, after a.ogg and "One".
            assertEquals(id, "Two", expanded.getItem(2).title);
            assertEquals(id, "Audio" + id, expanded.folder);
            assertEquals(id, PREFIX + "Audio" + id, expanded.ownerClassName);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(id, Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
            assertTrue(id, app.getFileStreamPath(file).isFile());

            assertEquals(id, List.of("PLAYLIST_LOADED"),
                    handle(m, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 0L));
            Playlist loaded = (Playlist) current.get(null);
            // Loading replaces the static playlist with a new object that isSamePlaylist still
            // matches.
            assertNotSame(id, expanded, loaded);
            assertTrue(id, loaded.isSamePlaylist(expanded));
            assertEquals(id, 4, loaded.size());

            assertEquals(id, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    handle(m, "LOAD", "FILENAME", "none.json", "MAX_AGE_MILLISECS", 0L));
            // A file that can't be read as a playlist is reported as such, not as still loading.
            assertEquals(id, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                    handle(m, "LOAD", "FILENAME", "bad.json", "MAX_AGE_MILLISECS", 0L));

            // The file is deleted first, so the check after SAVE shows that SAVE wrote it again.
            assertTrue(app.getFileStreamPath(file).delete());
            assertEquals(id, List.of("PLAYLIST_SAVED"), handle(m, "SAVE", "FILENAME", file));
            assertTrue(id, app.getFileStreamPath(file).isFile());
        }
    }

    @Test
    public void staleFilesAndBadFeedsAreReported() throws Exception {
        IntentService m = manager("479165");
        new Playlist.PlaylistLoader(template("479165")).save(app, "old.json");
        // Last modified 1000 ms after the epoch, far beyond a maximum age of 60000 ms, so the load
        // reports STALE.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(1000));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                handle(m, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 60000L));

        playlistField(m).set(null, template("479165"));
        // The feed entry now points at a missing file, so expanding sends ERROR with status
        // ERROR_EXPANDING. setUp rebuilds the arrays for each test.
        arrays[0][1] = "file:/no/such/feed.xml";
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(m, "EXPAND", "FILES_RES_ID", 1,
                "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3, "TRACK_TYPES_RES_ID", 4));
    }

    @Test
    public void aPlayingServiceAdoptsTheLoadedCopyOfItsPlaylist() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playing = PlaylistTest.playlist(3);
        playing.setCurrentIndex(2);
        // Set directly, so no playback is needed for the adopt checks below.
        service.playlist = playing;
        Playlist copy = new Playlist.PlaylistExpander(playing.id, null).expand(
                new String[] {"new.ogg", "t2.ogg", "t0.ogg", "t1.ogg"}, new String[4],
                new String[4], new String[] {"asset", "asset", "asset", "asset"}).build();
        Playlist other = new Playlist.PlaylistExpander("Audio2/playlist_2", null).build();

        // A playlist with a different id is ignored.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playing, service.playlist);

        AudioService.onPlaylistExpanded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, service.playlist);
        // The copy's current index becomes 1, the slot of t2.ogg, which the test expects to hold
        // the track that was playing at index 2.
        assertEquals(1, copy.getCurrentIndex());

        // A copy without the playing track is not taken.
        AudioService.onPlaylistLoaded(PlaylistTest.playlist(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, service.playlist);
    }
}
