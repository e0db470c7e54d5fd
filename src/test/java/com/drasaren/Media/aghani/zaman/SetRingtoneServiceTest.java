/*
 * Calls SetRingtoneService.onHandleIntent directly with an intent carrying an AudioItem, a folder
 * and a RingtoneManager sound type, then records the local broadcasts the service sends. The tests
 * check three cases: a bundled asset becomes the default ringtone, a track fetched from the server
 * on port 8765 becomes the default notification sound, and a URL the server lacks answers ERROR
 * and leaves the alarm sound unset.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key is the service's fully qualified class name followed by a dot and
     * a suffix.
     */
    private static final String PREFIX = "com.drasaren.Media.aghani.zaman.SetRingtoneService.";

    /**
     * Holds received actions in arrival order, so a test can assert the exact sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The receiver is registered before each test so that it catches both the success and the
        // error action.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio479165");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Builds a new service for each call and runs the handler synchronously on the test
        // thread, so the work is done when this returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the broadcasts land in the
        // list only after it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
        setSound(new AudioItem("Tone", "", "tone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        // The default ringtone is the media store's copy of the asset.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Reads back the media store entry the default now points at, to check the file was really
        // copied.
        InputStream copy = context.getContentResolver().openInputStream(uri);
        assertEquals(2044, copy.readAllBytes().length);
        copy.close();
    }

    @Test
    public void remoteTrackBecomesTheDefaultNotificationSoundAndAMissingOneAnswersError() throws Exception {
        // Serves stubs/www on port 8765; the finally block frees the port even when a call throws.
        StandInServer server = StandInServer.start(new File("stubs/www"), 8765);
        try {
            setSound(new AudioItem("Far", "", "http://localhost:8765/track.ogg", AudioItem.TrackType.REMOTE),
                     RingtoneManager.TYPE_NOTIFICATION);
            setSound(new AudioItem("Gone", "", "http://localhost:8765/gone.ogg", AudioItem.TrackType.REMOTE),
                     RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop();
        }

        // One broadcast per call, in order: success for track.ogg, error for the missing gone.ogg.
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), broadcasts);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        InputStream copy = context.getContentResolver().openInputStream(uri);
        // The stored copy must be as long as the served file.
        assertEquals(new File("stubs/www/track.ogg").length(), copy.readAllBytes().length);
        copy.close();
        // The failed call set no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
