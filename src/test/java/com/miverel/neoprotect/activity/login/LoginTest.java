/*
 * Robolectric tests of phone-number login and SMS-code sign-in on a fresh install pointed at the
 * stub server. enterNumber launches the login screen, types a number and presses Next;
 * EnterLicenceTest uses it too. The tests then wait for the SMS-code screen and type the code the
 * server generated, or a wrong one. They check where the app lands, what Preferences holds and
 * which toast is shown, including when the config request that follows sign-in is refused.
 */
package com.miverel.neoprotect.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.MainActivity;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

/** J2 phone login and J3 SMS code sign-in, from the launcher on a fresh install (J2's licence branch: EnterLicenceTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The tests type the number as "+33 6 12 34 56 78" or "+33612345678" but look up the code
     * under this form, so the app must send the number in this form.
     */
    private static final String NUMBER = "0033612345678";
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        Host.install(true);
        Host.pointAt(server);
    }

    /** Types the number on the login screen the launcher opened and presses Next. */
    static Activity enterNumber(String number) {
        Activity login = Host.launch();
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(number);
        login.findViewById(R.id.btn_next).performClick();
        return login;
    }

    @Test
    public void aBadNumberIsRefusedInTheField() {
        // Too short to be a phone number. The error is set on the TextInputLayout, not on the
        // EditText.
        Activity login = enterNumber("+33 12");
        // Half a second is enough here, since the refusal happens without the server.
        Host.run(Duration.ofMillis(500));
        assertEquals(login.getString(R.string.invalid_phone_number),
                ((TextInputLayout) login.findViewById(R.id.til_phone_number)).getError().toString());
        assertEquals(login, Host.top());
    }

    @Test
    public void anSmsAccountGetsACodeAndSignsInWithIt() {
        enterNumber("+33 6 12 34 56 78");
        assertTrue(Host.runUntil(() -> Host.top() instanceof EnterSmsCodeActivity, Duration.ofSeconds(10)));
        // smsCode returns the code the server generated for this number; a null would mean no code
        // was requested.
        String code = server.smsCode(NUMBER);
        assertNotNull(code);

        ((EditText) Host.top().findViewById(R.id.et_sms_code)).setText(code);
        // No button is pressed after the code is typed, so entering the text alone must make the
        // screen submit it.
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, Duration.ofSeconds(10)));
        // A successful sign-in stores both tokens and the licence, and loads the config whose
        // ptiName is checked below.
        assertFalse(Preferences.getAccessToken(Host.app()).isEmpty());
        assertFalse(Preferences.getRefreshToken(Host.app()).isEmpty());
        assertEquals("MA0000001", Preferences.getLicense(Host.app()));
        assertEquals("Protection", NeoProtectParameters.getInstance().getPtiName());
    }

    @Test
    public void aWrongSmsCodeShowsAMessage() {
        enterNumber("+33612345678");
        assertTrue(Host.runUntil(() -> Host.top() instanceof EnterSmsCodeActivity, Duration.ofSeconds(10)));
        // Picks a code that cannot match the real one. If the real code is 000000 the wrong one is
        // 111111; otherwise it is 000000.
        String wrong = server.smsCode(NUMBER).equals("000000") ? "111111" : "000000";

        ((EditText) Host.top().findViewById(R.id.et_sms_code)).setText(wrong);
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, Duration.ofSeconds(10)));
        assertEquals(Host.app().getString(R.string.unknown_or_mismatched_license), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.top() instanceof EnterSmsCodeActivity);
        // A refused code leaves the access token empty.
        assertEquals("", Preferences.getAccessToken(Host.app()));
    }

    /** A config server answering 403 after the sign-in left the progress dialog up, without a word. */
    @Test
    public void aConfigRefusedAfterTheSignInIsShown() {
        // The server answers the config route with 403, so the code check succeeds but the config
        // fetch after it fails.
        server.refuse("GET /wso/v1/app/config", 403);
        enterNumber("+33612345678");
        assertTrue(Host.runUntil(() -> Host.top() instanceof EnterSmsCodeActivity, Duration.ofSeconds(10)));

        ((EditText) Host.top().findViewById(R.id.et_sms_code)).setText(server.smsCode(NUMBER));
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, Duration.ofSeconds(10)));
        assertEquals(Host.app().getString(R.string.failed_update_settings), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the progress dialog must be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
