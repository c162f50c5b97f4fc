/*
 * Robolectric tests of which screen the launcher opens. Login opens when no one is signed in. The
 * permission screen opens when the user is signed in but install(false) leaves permissions
 * missing. The main screen opens, and binds the safety service, when both are present.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;

import com.miverel.neoprotect.activity.login.LoginActivity;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;

/** J1: the launcher opens login, then permissions, then the main screen with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Test
    public void withoutTokenTheLoginOpens() {
        Host.install(false);
        // Unlike signIn, pointAt stores no token, and that is what sends the launcher to login.
        Host.pointAt(server);
        assertEquals(LoginActivity.class, Host.launch().getClass());
    }

    @Test
    public void withTokenButMissingPermissionsThePermissionScreenOpens() {
        Host.install(false);
        Host.signIn(server, "0033612345678");
        assertEquals(PermissionActivity.class, Host.launch().getClass());
    }

    @Test
    public void withTokenAndPermissionsTheMainScreenStartsAndBindsTheService() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        // The one-second run gives the main screen time to start and bind the service before the
        // checks.
        Host.run(Duration.ofSeconds(1));
        assertEquals(MainActivity.class, Host.top().getClass());
        assertNotNull(Host.ptiService());
        // A non-empty list of bound connections shows the service was bound, not only started.
        assertFalse(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }
}
