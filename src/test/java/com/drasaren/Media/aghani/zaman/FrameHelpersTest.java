/*
 * Tests small helpers: time formatting, checks based on external storage state, a main-looper
 * blink timer, and colour lookups from the toolbar theme. Storage state is set through
 * ShadowEnvironment, and timer ticks are driven by advancing the main looper's clock.
 */
package com.drasaren.Media.aghani.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FrameHelpersTest {
    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 75000 ms is 75 s, giving "1:15". 3723000 ms is 1 h 2 min 3 s, giving "1:02:03". The hour
        // field appears only when it is not zero.
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void readOnlyStorageKeepsCacheButStopsDownloads() {
        // Mounted allows both storage and downloads, read-only keeps storage but stops downloads,
        // and removed allows neither.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkPolicy.isStorageAvailable() && NetworkPolicy.canDownload());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(NetworkPolicy.isStorageAvailable());
        assertFalse(NetworkPolicy.canDownload());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(NetworkPolicy.isStorageAvailable() || NetworkPolicy.canDownload());
    }

    @Test
    public void blinkTimerTicksUntilStoppedAndRestartsWithoutDoubling() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // A second start must not add a second tick chain; one chain gives exactly three ticks in
        // the first second.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop, two more seconds of looper time add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void toolbarThemeGivesForegroundAndFadedInactiveColour() {
        Context context = RuntimeEnvironment.getApplication();
        // The attribute is resolved against AppTheme; a result of 0 would mean it resolved to
        // nothing.
        context.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        assertNotEquals(0, toolbarTheme);
        Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
        int active = ThemeUtils.getForegroundColor(themed);
        assertEquals(Color.WHITE, active);
        int inactive = ThemeUtils.getInactiveColor(themed, active);
        // Masking with 0xffffff compares only the RGB part, so the inactive colour is the active
        // one with a lower alpha.
        assertEquals(active & 0xffffff, inactive & 0xffffff);
        assertTrue(Color.alpha(inactive) < 255);
    }
}
