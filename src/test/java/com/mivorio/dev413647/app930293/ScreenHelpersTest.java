/*
 * Tests three helpers under Robolectric: TimeFormat turning milliseconds into clock text,
 * ThemeUtils reading theme attributes and picking colours, and BlinkController's timing. The blink
 * test moves the paused main looper's clock by set amounts, so a tick happens only when the test
 * advances time.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timeFormatShowsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms shows as 0:59, so leftover milliseconds are cut, not rounded up.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        // From one hour on, an hours field comes first and the minutes take two digits.
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }

    @Test
    public void themeUtilsReadsTheToolbarThemeOfTheAppTheme() {
        Context app = RuntimeEnvironment.getApplication();
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        int toolbarStyle = ThemeUtils.resolveResourceId(themed, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarStyle);
        // The plain AppCompat theme gives 0 for toolbar_theme, the value the helper returns when
        // nothing resolves here.
        assertEquals(0, ThemeUtils.resolveResourceId(new ContextThemeWrapper(app, R.style.Theme_AppCompat),
                R.attr.toolbar_theme));

        // The toolbar is painted with the theme's colorPrimary, and its text contrasts with it.
        int background = ThemeUtils.getBackgroundColor(themed, toolbarStyle);
        assertEquals(0xFF1A4C8B, background);
        assertEquals(background, ThemeUtils.resolveColor(themed, R.attr.colorPrimary));
        assertEquals(0xDFFFFFFF, ThemeUtils.getContrastColor(background));
    }

    @Test
    public void themeUtilsPicksTheForegroundThatContrastsMore() {
        // A mid grey still takes dark text: black contrasts more with it than white does.
        assertEquals(0xDF000000, ThemeUtils.getContrastColor(0xFF9E9E9E));
        // A dark grey takes light text; both foregrounds carry the same 0xDF alpha.
        assertEquals(0xDFFFFFFF, ThemeUtils.getContrastColor(0xFF303030));
        // Muted lies halfway between the foreground and the background.
        assertEquals(0xFF7F7F7F, ThemeUtils.getMutedColor(0xFF000000, 0xFFFFFFFF));
    }

    @Test
    public void blinkControllerTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add a second schedule: after 1500 ms there are 3 ticks, not 6.
        blinker.start();
        // The first tick falls at 500 ms, so 499 ms gives none.
        idleFor(499);
        assertEquals(0, ticks[0]);
        idleFor(1);
        assertEquals(1, ticks[0]);
        idleFor(1000);
        // At 1500 ms in all, ticks have fallen at 500, 1000 and 1500.
        assertEquals(3, ticks[0]);

        blinker.stop();
        // After stop nothing stays queued, so 5000 ms more brings no tick.
        idleFor(5000);
        assertEquals(3, ticks[0]);

        blinker.start();
        // A restart counts its half second from the new start.
        idleFor(500);
        assertEquals(4, ticks[0]);
        blinker.stop();
    }

    private static void idleFor(long millis) {
        // Moves the paused looper's clock and runs whatever falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
