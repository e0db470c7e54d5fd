/*
 * Exercises Playlist under Robolectric, building every playlist with
 * PlaylistExpander.expand(files, titles, second texts, types).build(). The tests cover four areas:
 * moving through tracks with next and previous under each repeat mode and under shuffle, finding
 * and comparing items, a save and load round trip through PlaylistLoader on a file in the app's
 * files directory, and turning a feed entry into one track per enclosure.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds size asset tracks named t0.ogg, t1.ogg and so on, passing the same T0, T1 texts as
     * both text arrays; size 0 gives an empty playlist, which the first test relies on.
     */
    static Playlist playlist(int size) {
        String[] files = new String[size], texts = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".ogg";
            texts[i] = "T" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio1/playlist_1", null)
                .expand(files, texts, texts, types).build();
    }

    @Test
    public void advancesByRepeatMode() {
        Playlist p = playlist(3);
        // OFF: through the tracks, then no further either way.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        // A fresh playlist sits before its first track, so the first automatic advance lands on
        // index 0 and reports true.
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        // At index 2 of 3 with repeat off, the advance returns false and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS goes round both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and next from 2 wraps
        // back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK replays an ended track; the user still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic advance under ONE_TRACK returns true but keeps index 0; the manual one
        // below still moves to 1.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // Even a manual advance fails on a playlist with no tracks.
        assertFalse(playlist(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        // Starts from track 4 so the test can check that shuffling keeps the current track first
        // in the new order.
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.next(Playlist.AdvanceReason.AUTOMATIC))
            assertTrue(played.add(p.getCurrentIndex()));
        assertEquals(6, played.size());
        // Back through the same order to the track it started from.
        for (int i = 0; i < 5; i++)
            assertTrue(p.previous());
        // Five steps back from the sixth played track return to track 4, the start of the shuffled
        // order, and there previous has nowhere left to go.
        assertEquals(4, p.getCurrentIndex());
        assertFalse(p.previous());
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist p = playlist(3), copy = playlist(3);
        assertEquals("Audio1", p.folder);
        // The item comes from a separately built playlist, yet indexOf finds it at index 2.
        assertEquals(2, p.indexOf(copy.getItem(2)));
        assertEquals(1, p.indexOfUri("t1.ogg"));
        assertEquals(-1, p.indexOfUri("missing.ogg"));
        assertNull(p.getItem(3));
        // Two playlists built from the same inputs count as the same playlist for isSamePlaylist,
        // while matches tells them apart.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.matches(copy));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
        assertFalse(p.getItem(0).isSameAs(AudioItem.empty()));
    }

    @Test
    public void savesAndLoadsAPlaylistFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One track of each kind: an asset, a remote file and a live stream whose second text is
        // empty.
        Playlist p = new Playlist.PlaylistExpander("Audio1/playlist_1", null).expand(
                new String[] {"a.ogg", "http://localhost:8080/b.mp3", "http://localhost:8080/live"},
                new String[] {"A", "B", "Live"}, new String[] {"a", "b", ""},
                new String[] {"asset", "remote", "stream"}).build();
        p.getItem(1).artist = "Singer";
        p.ownerClassName = "Audio1";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        new Playlist.PlaylistLoader(p).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist back = loader.getPlaylist(context);
        // The loader's timestamp must equal the saved file's modification time.
        assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.timestamp);
        assertEquals(3, back.size());
        // The asserts below check that the reload keeps each track, its artist, its type, the
        // folder, owner, source, repeat mode and current index.
        assertTrue(back.getItem(1).isSameAs(p.getItem(1)));
        assertEquals("Singer", back.getItem(1).artist);
        assertTrue(back.getItem(2).type.isLiveStream());
        assertTrue(back.getItem(0).isAsset());
        assertEquals("Audio1", back.folder);
        assertEquals("Audio1", back.ownerClassName);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, back.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());

        // Malformed JSON does not throw from load; the loader reports it through isFailed instead.
        try (FileWriter w = new FileWriter(context.getFileStreamPath("bad.json"))) {
            w.write("{not json");
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        try {
            // A missing file is the one case where load throws, as FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsAFeedIntoItsEnclosures() throws Exception {
        // The RSS has three items, and the middle one has no enclosure.
        File feed = File.createTempFile("feed", ".xml");
        try (FileWriter w = new FileWriter(feed)) {
            w.write("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description>"
                    + "<enclosure url=\"http://localhost:8080/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://localhost:8080/2.mp3\"/></item>"
                    + "</channel></rss>");
        }
        Playlist p = new Playlist.PlaylistExpander("Audio1/playlist_1", null).expand(
                new String[] {"a.ogg", feed.toURI().toString()}, new String[] {"A", "Feed"},
                new String[] {"", ""}, new String[] {"asset", "feed"}).build();
        // The asset plus the two enclosures give 3 tracks; the item without an enclosure adds
        // none.
        assertEquals(3, p.size());
        assertEquals("One", p.getItem(1).title);
        assertEquals("First", p.getItem(1).description);
        assertEquals("http://localhost:8080/2.mp3", p.getUri(2));
        // The second enclosure has no type attribute, but as a remote URL it still counts as
        // cacheable.
        assertTrue(p.getItem(2).isCacheable());

        // A feed that cannot be read gives no playlist; a cancelled expander gives none either.
        assertNull(new Playlist.PlaylistExpander("x/y", null).expand(new String[] {"file:/none.xml"},
                new String[] {""}, new String[] {""}, new String[] {"feed"}).build());
        // Cancelling before expand makes build return null even for empty input arrays.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x/y", null);
        cancelled.cancel();
        assertNull(cancelled.expand(new String[0], new String[0], new String[0], new String[0]).build());
    }
}
