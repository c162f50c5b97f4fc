/*
 * A Robolectric test that logs in with a number the server routes to licence registration, waits
 * for the licence screen, and checks two refusals. A malformed licence is refused locally with a
 * field error. A well-formed licence is sent to the server, which refuses it, and the refusal is
 * shown as a toast while the screen stays on top.
 */
package com.miverel.neoprotect.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.miverel.neoprotect.R;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

/** J4 licence registration, reached from the login of a number the server answers "license" for (J2). */
@RunWith(RobolectricTestRunner.class)
public class EnterLicenceTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Test
    public void aLicenceAccountIsAskedItsLicenceWhichTheServerRefuses() {
        Host.install(true);
        Host.pointAt(server);
        LoginTest.enterNumber("+33698765432");
        // Waits up to ten seconds, because the answer to the login request comes back from the
        // server asynchronously.
        assertTrue(Host.runUntil(() -> Host.top() instanceof EnterLicenceActivity, Duration.ofSeconds(10)));
        Activity screen = Host.top();
        EditText licence = screen.findViewById(R.id.et_licence);

        // This value is too short to be a licence, so the error is set on the EditText itself and
        // the server is not involved.
        licence.setText("MA00002");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(screen.getString(R.string.invalid_licence_number), licence.getError().toString());

        // This value has the full length and passes the local check, so only the server's answer
        // can refuse it.
        licence.setText("MA0000002");
        screen.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, Duration.ofSeconds(10)));
        assertEquals(screen.getString(R.string.unknown_or_mismatched_license), ShadowToast.getTextOfLatestToast());
        // The field error from the first attempt is cleared once a valid-looking licence is
        // submitted.
        assertEquals(null, licence.getError());
        assertEquals(screen, Host.top());
    }
}
