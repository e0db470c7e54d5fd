/*
 * Tests for AudioService that run the real service under Robolectric. Each test sends start
 * commands carrying intents, idles the main looper, and then checks the service's state, current
 * item, position, now-playing text and recorded local broadcasts. setUp makes every media source
 * report a 30-second length, records broadcast names, creates the service and gives it a
 * three-track playlist: an asset, a remote file and a stream. Track ends, timers and posted work
 * only run when a test idles the looper or advances its clock, so each assertion depends on those
 * calls coming first.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra key the service reads for the track to play; the helpers below leave it out when given
     * a negative index.
     */
    private static final String EXTRA_TRACK_INDEX = "com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX";

    /**
     * Short broadcast names in the order they arrived; the list is never cleared, so tests check
     * what it contains rather than its exact contents.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a duration of 30000 ms and no preparation delay, so idling for
        // 31 seconds always carries a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        IntentFilter filter = new IntentFilter();
        // Registers the four service broadcasts, each formed as the broadcast prefix plus the
        // name.
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast." + name);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.STATE_CHANGED" is
                // stored as "STATE_CHANGED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // create() runs only onCreate; commands arrive later through send, which is why
        // setPlaylist can follow it.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = album("Audio479165/playlist");
        service.setPlaylist(playlist);
    }

    private static Playlist album(String id) {
        // A bundled track from the playlist's asset folder, a remote file and a live stream.
        return new Playlist(id, "Audio479165", new ArrayList<>(Arrays.asList(
                new AudioItem("a", "", "tone.wav", AudioItem.TrackType.ASSET),
                new AudioItem("b", "", "http://localhost:8089/b.mp3", AudioItem.TrackType.REMOTE),
                new AudioItem("c", "", "http://localhost:8089/c", AudioItem.TrackType.STREAM))));
    }

    /**
     * Delivers the intent through onStartCommand with flags 0 and start id 1, then idles the main
     * looper so posted work and broadcasts finish before the caller asserts.
     */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pass -1 for commands such as pause, next, previous and stop, which name no track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0)
            intent.putExtra(EXTRA_TRACK_INDEX, index);
        send(intent);
    }

    /**
     * assertSame checks that the service holds the very AudioItem from the test's playlist, not an
     * equal copy.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playPlaysTheTrackAndBroadcasts() {
        send(service.getPlayAction(), 1);

        assertPlaying(1);
        assertEquals("b", service.getNowPlayingText());
        assertTrue(broadcasts.containsAll(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED")));
        // Starting playback should put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void controlsChangeStateAndTrack() {
        send(service.getPlayAction(), 0);
        // Five seconds of simulated playback, so the resume check below can tell a resume from a
        // restart at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // PLAY on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        assertTrue(service.getPosition() >= 5000);

        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and empty now-playing text.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        // Set on the playlist directly before the first play; the later changes go through
        // service.setRepeatMode instead.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        // 31 s passes the 30 s length. ONE_TRACK replays index 2, ALL_TRACKS wraps from the last
        // track, index 2, to 0, and OFF at the last track stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertPlaying(0);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Plays index 2 again because the ALL_TRACKS step moved playback to index 0.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(service.isStopped());
    }

    @Test
    public void passingFocusLossResumesUnlessAutoResumeWasTurnedOff() {
        send(service.getPlayAction(), 1);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(1);

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto-resume off while paused means the next focus gain leaves the track paused.
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void failedTrackIsSkippedUntilEveryTrackFailed() {
        // Makes setDataSource throw for the remote file and the stream. The first track points at
        // a missing asset, so the test expects all three tracks to fail.
        for (int i = 1; i < 3; i++)
            ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(i)), new IOException("gone"));
        playlist.getItem(0).uri = "missing.wav";
        // With ALL_TRACKS only the error count ends the round of failures.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 0);

        // One error per track and then a stop, not an endless loop, even though ALL_TRACKS would
        // otherwise wrap around.
        assertEquals(3, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals(3, broadcasts.stream().filter("ERROR"::equals).count());
    }

    /**
     * A play command that names another playlist id and carries a pending intent to load it. The
     * service sends the load request, stays stopped while showing the TITLE extra, and plays index
     * 2 once that playlist arrives.
     */
    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load").setPackage(context.getPackageName());
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(EXTRA_TRACK_INDEX, 2);
        play.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", "Audio482390/playlist");
        play.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", "c");
        play.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);

        // The shadow application records started services, which shows that the pending intent was
        // sent.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        assertEquals("c", service.getNowPlayingText());

        // Reassigned so that assertPlaying compares against the newly loaded playlist's items.
        playlist = album("Audio482390/playlist");
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertPlaying(2);
    }
}
