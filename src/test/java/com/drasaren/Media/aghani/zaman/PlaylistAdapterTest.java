/*
 * Builds a PlaylistAdapter over a two-track playlist and checks its rows. Track 0 is current and
 * paused, and the remote track's URL is marked downloaded in a cache map registered under
 * "audio_cache.dat". The list is laid out at 480x800 so both rows exist, then row text, activated
 * state and state labels are checked, along with getItem out of range and the forwarding of taps
 * and long presses to the two listeners.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final List<String> calls = new ArrayList<>();

    @After
    public void dropCache() {
        // The cache map is registered under a shared name, so it is reset to null to keep it out
        // of later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void rowsShowTracksPlayerAndCacheStateAndPassTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist("Audio1/list", null, Arrays.asList(
                new AudioItem("One", "First", "one.ogg", AudioItem.TrackType.ASSET),
                new AudioItem("Two", "Second", "http://localhost/two.ogg", AudioItem.TrackType.REMOTE)));
        playlist.setCurrentIndex(0);
        // The current row shows the player state, "Paused"; other rows show their cache state.
        playlist.playerState = AudioService.PlaybackState.Paused;
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus("http://localhost/two.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    public void onItemClick(int position) {
                        calls.add("tap " + position);
                    }
                },
                new PlaylistAdapter.TrackMenuListener() {
                    public void onCreateTrackMenu(ContextMenu menu, int position) {
                        calls.add("menu " + position);
                    }
                },
                playlist, R.layout.audio_list_row_audio479165);
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out by hand makes the list create and bind its rows, so getChildAt
        // returns them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("One", text(first, R.id.audio_row_title));
        assertEquals("First", text(first, R.id.audio_row_description));
        assertTrue(first.isActivated());
        assertEquals("Paused", text(first, R.id.audio_row_state));
        assertFalse(second.isActivated());
        assertEquals("Downloaded", text(second, R.id.audio_row_state));
        // Position 2 is past the two items, and the adapter answers null rather than throwing.
        assertNull(adapter.getItem(2));

        second.performClick();
        first.performLongClick();
        // The tap on row 1 is recorded before the long press on row 0, matching the order of the
        // calls.
        assertEquals(Arrays.asList("tap 1", "menu 0"), calls);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
