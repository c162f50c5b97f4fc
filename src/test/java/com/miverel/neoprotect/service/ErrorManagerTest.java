/*
 * Robolectric tests of the ErrorManager as seen from outside. The overlay permission is taken away
 * or given back through ShadowSettings, and the notification with id 1001, the texts under the
 * state panel, and the warning sound's start/stop history are checked. Every MediaPlayer the app
 * creates is recorded as a shadow with a 500 ms clip, so each replay of the warning shows as a new
 * STARTED state. The telephony shadow's call state pauses the sound, and its callback
 * registrations show how many call listeners the app keeps.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.error.ErrorManager;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J40: an error added or removed (here the overlay permission) updates the notification, the warning sound and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    /**
     * These are the players' shadows in creation order; the last one is the current warning
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.config().getAsJsonObject("warning").addProperty("sound", 11);
        Host.install(true);
        // a short clip instead of the host's long ones, so that each replay of the (unlooped) warning shows
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofSeconds(1));
    }

    /** The user withdraws or gives back the overlay permission; the service checks it every 5 s. */
    private static void overlay(boolean allowed) {
        ShadowSettings.setCanDrawOverlays(allowed);
        // 5 s of clock reaches the next permission check, and 200 ms more lets its result reach
        // the notification and screen.
        Host.advance(Duration.ofSeconds(5));
        Host.run(Duration.ofMillis(200));
    }

    /** How many times the warning sound starts in the next seconds (a 0.5 s clip). */
    private int plays(int seconds) {
        int starts = 0;
        boolean playing = isPlaying();
        // Samples every 100 ms and counts each change from not playing to playing. plays(9) takes
        // 90 samples, so a warning every 3 s counts 3.
        for (int i = 0; i < seconds * 10; i++) {
            Host.advance(Duration.ofMillis(100));
            if (isPlaying() && !playing) starts++;
            playing = isPlaying();
        }
        return starts;
    }

    /** Every warning sound player is released once the sound stops. */
    private boolean allReleased() {
        // True when every recorded player has reached END, and also when none was created.
        return players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END);
    }

    private boolean isPlaying() {
        // Only the newest player is checked, since earlier ones have been released.
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static Notification notification() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    private static List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collect(Host.top().findViewById(R.id.ecv_pti_state), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView in it.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    @Test
    public void anErrorIsNotifiedListedAndBeepedUntilItIsRemoved() {
        String error = Host.app().getString(R.string.overlay_disabled);
        overlay(false);
        assertEquals(Host.app().getString(R.string.problem_requires_attention), notification().extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new CharSequence[] {error}, notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(screenTexts().contains(Host.app().getString(R.string.warning)));
        assertTrue(screenTexts().contains(error));
        // 9 s with a beep every 3 s gives 3 starts.
        assertEquals(3, plays(9));  // every 3 s

        overlay(true);
        assertEquals(Host.app().getString(R.string.safety_is_enabled), notification().extras.getString(Notification.EXTRA_TITLE));
        // With no errors left, the notification carries no text lines.
        assertNull(notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(screenTexts().contains(Host.app().getString(R.string.safety_is_enabled)));
        assertFalse(screenTexts().contains(error));
        assertEquals(0, plays(9));
        assertTrue(allReleased());
    }

    @Test
    public void theWarningSoundPausesDuringACall() {
        overlay(false);
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing does not pause it: at least 2 starts in 6 s.
        assertTrue(plays(6) >= 2);  // ringing: still beeping
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call silences it completely.
        assertEquals(0, plays(9));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Idle restarts it at once and then every 3 s, giving starts at 0, 3 and 6 s within 8 s.
        assertEquals(3, plays(8));  // at once, then every 3 s
        overlay(true);
        assertTrue(allReleased());
    }

    @Test
    public void furtherErrorsKeepOneCallListener() {
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // This is the shadow's live list of registered telephony callbacks, read by reflection and
        // re-read on each size() call.
        List<?> callbacks = ReflectionHelpers.getField(shadowOf(telephony), "telephonyCallbackRegistrations");
        ErrorManager errors = ReflectionHelpers.getField(Host.ptiService(), "errorManager");
        overlay(false);
        int registered = callbacks.size();
        // Adding and removing another error while one is present must not register a second call
        // listener.
        errors.add(R.string.location_disabled);
        errors.remove(R.string.location_disabled);
        assertEquals(registered, callbacks.size());
        overlay(true);
        // Once the last error is gone, the single call listener is unregistered.
        assertEquals(registered - 1, callbacks.size());
    }
}
