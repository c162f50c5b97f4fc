/*
 * Checks the terms-of-use dialog shown after sign-in and launch, with the stub server serving the
 * terms text. A helper waits for the dialog, checks that it shows the downloaded text and presses
 * one button. Accepting stores the choice and keeps the main screen open. Refusing shows a toast,
 * sends a STOP event, ends the service and closes every screen, leaving the choice unaccepted.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

/** J6: the service's start downloads url.cgu (served on port 443 here) and the main screen asks to accept it. */
@RunWith(RobolectricTestRunner.class)
public class CguTest {
    /**
     * The last argument is 443, the port the class comment names for serving url.cgu.
     */
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 443);
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Each test installs the app, signs in with a phone number and launches it; the launched
        // screen is kept to check whether it finishes.
        Host.install(true);
        Host.signIn(server, "0033612345678");
        main = Host.launch();
    }

    /** Waits for the CGU dialog, checks it shows the downloaded text, and presses one of its buttons. */
    private void answerCgu(int button) {
        // Waits up to 15 s for any alert dialog to appear; getLatestAlertDialog stays null until
        // one is shown.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofSeconds(15)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is expected to be a TextView holding the terms.
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("Conditions générales d'utilisation"));
        dialog.getButton(button).performClick();
        Host.step();
    }

    @Test
    public void acceptingTheDownloadedTermsIsStored() {
        answerCgu(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Preferences.isAcceptCgu(Host.app()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void denyingThemStopsSafetyAndClosesTheApp() {
        // Refusing must show the must_allow_cgu toast and send STOP within 10 s; afterwards no
        // service and no top activity may remain.
        answerCgu(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Host.app().getString(R.string.must_allow_cgu), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.STOP.getValue()), Duration.ofSeconds(10)));
        assertNull(Host.ptiService());
        assertNull(Host.top());
        assertFalse(Preferences.isAcceptCgu(Host.app()));
    }
}
