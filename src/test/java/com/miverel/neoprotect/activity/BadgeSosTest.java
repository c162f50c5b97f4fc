/*
 * Opens the badge SOS settings screen from the main screen's menu and checks that the chosen
 * position, size and opacity are both stored and applied to the overlay badge. It then holds the
 * badge with raw touch events. A press released after 1000 ms must send no SOS to the stub server,
 * while a press held 1600 ms must lead to one. The two helpers find the badge among the views the
 * shadow window manager holds and dispatch the touches to it.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import at.grabner.circleprogress.CircleProgressView;

/** J14: the badge SOS settings screen from the menu, then holding the overlay badge. */
@RunWith(RobolectricTestRunner.class)
public class BadgeSosTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // Turns the badge SOS on in the configuration the stub server hands out before each test.
        server.config().getAsJsonObject("sos").getAsJsonObject("badge").addProperty("enable", true);
    }

    /** The badge the service last added to the window manager. */
    private static CircleProgressView badge() {
        // The badge is looked up among the views added to the application's window manager, which
        // is where the overlay lives.
        WindowManager wm = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        CircleProgressView badge = null;
        // The loop keeps overwriting, so the last CircleProgressView listed wins; with none the
        // result is null and the test fails at getLayoutParams.
        for (View view : views) if (view instanceof CircleProgressView) badge = (CircleProgressView) view;
        return badge;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (10, 10) in view coordinates with no
        // meta state, so every call builds a fresh single-point event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void theBadgeFollowsItsSettingsAndHoldingItSendsAnSos() {
        Activity main = MenuScreensTest.mainScreen(server);
        MenuScreensTest.select(main, R.id.action_badge_sos);
        Host.step();
        Activity settings = Host.top();
        assertEquals(BadgeSosActivity.class, settings.getClass());
        // The three controls are read back from the stored preferences just below: bottom-right is
        // stored as 32, size 0 and opacity 8.
        settings.findViewById(R.id.rad_bottom_right).performClick();
        ((SeekBar) settings.findViewById(R.id.seekbar_size)).setProgress(0);
        ((SeekBar) settings.findViewById(R.id.seekbar_opacity)).setProgress(8);
        Host.step();
        assertEquals(32, Preferences.getPositionBadgeSos(Host.app()));
        assertEquals(0, Preferences.getSizeBadgeSos(Host.app()));
        assertEquals(8, Preferences.getAlphaBadgeSos(Host.app()));

        CircleProgressView badge = badge();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) badge.getLayoutParams();
        // The expected side is 1.5 times the launcher's large icon size, truncated by the int
        // cast; an icon size of 96 gives 144, the side for size setting 0.
        int side = (int) (((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize() * 1.5);
        assertEquals(side, params.width);
        // Opacity progress 8 shows as alpha 0.8, checked within 0.001.
        assertEquals(0.8f, badge.getAlpha(), 0.001f);
        assertTrue(params.x > params.width && params.y > params.height);

        touch(badge, MotionEvent.ACTION_DOWN); // released too soon: nothing is sent
        Host.advance(Duration.ofMillis(1000));
        touch(badge, MotionEvent.ACTION_UP);
        Host.run(Duration.ofSeconds(2));
        assertFalse(server.eventTypes().contains(EventType.SOS.getValue()));

        // No ACTION_UP follows this press, so the SOS has to come from the hold alone, within 10 s
        // of it.
        touch(badge, MotionEvent.ACTION_DOWN);
        Host.advance(Duration.ofMillis(1600));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.SOS.getValue()), Duration.ofSeconds(10)));
    }
}
