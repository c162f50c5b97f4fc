/*
 * Robolectric tests of start-up after a reboot. boot sends a boot broadcast and runs for half a
 * second, then each test checks whether the safety service started. When signed in with the
 * default setting, it starts and reports START to the server. When signed out, or with
 * ptiStatusAfterBoot set to 0, nothing starts. On a locked boot with the user still locked, the
 * app beeps and shows a toast every 30 seconds until unlock, then starts on the ordinary boot
 * broadcast.
 */
package com.miverel.neoprotect.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.UserManager;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.EncryptedPreferences;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.file.Paths;
import java.time.Duration;

/** J42: after boot the safety service starts by itself when signed in and ptiStatusAfterBoot is 1. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * The event type the server must receive once the service has started after boot.
     */
    private static final int START = 10;

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // Permissions are granted in every test here, so only the sign-in, the boot setting and
        // the lock state decide the outcome.
        Host.install(true);
    }

    /** The system's broadcast, delivered to the receivers the manifest declares. */
    private static void boot(String action) {
        // The intent names no package, like the system's own boot broadcasts.
        Host.app().sendBroadcast(new Intent(action));
        Host.run(Duration.ofMillis(500));
    }

    @Test
    public void bootStartsTheServiceWhenSignedIn() {
        Host.signIn(server, "0033612345678");
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(Host.ptiService());
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(START), Duration.ofSeconds(10)));
    }

    @Test
    public void bootStartsNothingSignedOutOrWhenTheConfigSaysSo() {
        Host.pointAt(server);
        boot(Intent.ACTION_BOOT_COMPLETED);
        // pointAt without signIn leaves the app signed out, so nothing starts.
        assertNull(Host.ptiService());

        Host.signIn(server, "0033612345678");
        EncryptedPreferences.setPtiStatusAfterBoot(Host.app(), 0);  // as the last run stored it from the config
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(Host.ptiService());
    }

    @Test
    public void aLockedPhoneBeepsAndAsksToBeUnlockedEvery30sUntilUnlocked() {
        Host.signIn(server, "0033612345678");
        UserManager users = (UserManager) Host.app().getSystemService(Context.USER_SERVICE);
        // The user is reported as still locked, the case the locked-boot broadcast must handle
        // without starting the service.
        shadowOf(users).setUserUnlocked(false);
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(Host.ptiService());
        // One tone of this type plays at once, along with the unlock toast.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Host.app().getString(R.string.unlock_phone_to_start_safety), ShadowToast.getTextOfLatestToast());
        Host.advance(Duration.ofSeconds(30));
        // Thirty seconds later a second tone plays, so the reminder repeats on that period.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

        shadowOf(users).setUserUnlocked(true);
        Host.advance(Duration.ofSeconds(60));
        // After unlock, 60 seconds bring no new tone, so the reminder has stopped; the service
        // waits for the ordinary boot broadcast below.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        boot(Intent.ACTION_BOOT_COMPLETED);  // sent once the user has unlocked
        assertNotNull(Host.ptiService());
    }
}
