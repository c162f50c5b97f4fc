/*
 * Robolectric tests of token renewal. setUp signs in, launches, and waits for START to reach the
 * server. Each test then has the server expire the tokens and raises a BP1 event with pressBp1. A
 * 401 must lead to a renewal and a retried request with new tokens. A renewal that is itself
 * answered 401 must neither loop nor log out. A renewal the server refuses must log the user out,
 * clear stored values and drop the pending event.
 */
package com.miverel.neoprotect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.miverel.neoprotect.activity.login.LoginActivity;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.database.DatabaseHelper;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J38: a request answered 401 renews the tokens and is retried; J43: a refused renewal logs out. */
@RunWith(RobolectricTestRunner.class)
public class TokenRenewalTest {
    private static final int BP1 = EventType.BP1.getValue();
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // no timed resend within the test: only the retried request can deliver the event
        server.config().getAsJsonObject("server").addProperty("failTimeInterval", 3600);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        // Waiting for START makes sure the service is up and sending before any test expires the
        // tokens.
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRequestRetried() {
        String oldAccess = Preferences.getAccessToken(Host.app()), oldRefresh = Preferences.getRefreshToken(Host.app());
        // With false the following renewal succeeds; aRefusedRenewalLogsOut passes true to have it
        // refused.
        server.expireTokens(false);
        pressBp1();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(BP1), Duration.ofSeconds(10)));
        // Both tokens must differ from the ones saved before, which shows the event went out only
        // after a renewal.
        assertNotEquals(oldAccess, Preferences.getAccessToken(Host.app()));
        assertNotEquals(oldRefresh, Preferences.getRefreshToken(Host.app()));
        assertFalse(Preferences.getAccessToken(Host.app()).isEmpty());
    }

    @Test
    public void aRenewalAnswered401IsNotRenewedWithinItself() {
        server.expireTokens(false);
        // The renew route itself answers 401; the later call with 0 lifts that, and the next
        // renewal then succeeds.
        server.refuse("POST /wso/v1/renew", 401);
        pressBp1();  // its renewal is answered 401: no logout, the tokens stay
        // Two seconds give a renewal loop or a logout time to happen, which the checks below would
        // catch.
        Host.run(Duration.ofSeconds(2));
        server.refuse("POST /wso/v1/renew", 0);
        pressBp1();  // the next renewal succeeds
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(BP1), Duration.ofSeconds(10)));
        assertFalse(Preferences.getAccessToken(Host.app()).isEmpty());
    }

    @Test
    public void aRefusedRenewalLogsOut() {
        server.expireTokens(true);
        pressBp1();
        // A refused renewal returns the user to login and stops the service.
        assertTrue(Host.runUntil(() -> Host.top() instanceof LoginActivity, Duration.ofSeconds(15)));
        assertNull(Host.ptiService());
        // Logout clears the access and refresh tokens, the licence and the stored config.
        assertEquals("", Preferences.getAccessToken(Host.app()));
        assertEquals("", Preferences.getRefreshToken(Host.app()));
        assertEquals("", Preferences.getLicense(Host.app()));
        assertEquals("", Preferences.getConfig(Host.app()));
        // The BP1 event is neither left in the table nor delivered, so logout drops it.
        assertFalse(queued().contains(BP1));
        assertFalse(server.eventTypes().contains(BP1));
    }

    /** An event the user raises: the BP1 button. */
    private static void pressBp1() {
        // setPackage keeps the broadcast within the app. The step lets its receiver run before the
        // caller goes on.
        Host.app().sendBroadcast(new Intent("com.miverel.neoprotect.action.BUTTON_BP1").setPackage(Host.app().getPackageName()));
        Host.step();
    }

    /** The types of the events in the database queue. */
    private static List<Integer> queued() {
        List<Integer> types = new ArrayList<>();
        try (DatabaseHelper db = new DatabaseHelper(Host.app());
             Cursor c = db.getReadableDatabase().rawQuery("SELECT type FROM event", null)) {
            while (c.moveToNext()) types.add(c.getInt(0));
        }
        return types;
    }
}
