/*
 * Robolectric tests of the event queue. Events are written to the event table, posted to the first
 * server that answers, kept while none can take them, retried after the config's failTimeInterval,
 * sent again when the service next starts, and deleted once delivered. startServer builds a config
 * whose server list begins with an entry on a port where nothing listens. queued reads the table
 * directly, so each test checks both what the server received and what is left on the device.
 */
package com.miverel.neoprotect.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.database.DatabaseHelper;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J34: events are queued in the database, sent with failover, retried, resent at start, deleted once sent. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * Set by startServer in each test and stopped after it. It is not a rule, so a test can stop
     * it and start it again on the same port.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** A stand-in on a fixed port, so that it can be stopped and started again where the app expects it. */
    private void startServer(int failTimeInterval) throws Exception {
        // A fixed free port lets a stop and a later start reuse the address the app already holds
        // in its config.
        server = new StubServer(Paths.get("stubs/server"), freePort(), 0, 0);
        server.start();
        // In these tests, 5 seconds followed by a 6-second advance triggers a retry, while 3600
        // gives none within a test.
        server.config().getAsJsonObject("server").addProperty("failTimeInterval", failTimeInterval);
        // servers[0]: a server where nothing listens, before the stand-in
        JsonArray servers = new JsonArray();
        // deepCopy leaves the live entry unchanged while the copy gets a different port.
        JsonObject dead = server.config().getAsJsonArray("servers").get(0).getAsJsonObject().deepCopy();
        // freePort closes its socket before returning, so nothing listens on this port and
        // connections to it fail.
        dead.addProperty("port", freePort());
        servers.add(dead);
        // The dead entry comes first, so every send must fail over to the live server to get
        // through.
        servers.addAll(server.config().getAsJsonArray("servers"));
        server.config().add("servers", servers);
        // The config is edited before signIn so the changes are in place when the app signs in.
        Host.install(true);
        Host.signIn(server, "0033612345678");
    }

    @Test
    public void anEventIsSentPastADeadServerThenDeleted() throws Exception {
        startServer(5);
        Host.launch();
        // START is sent as the service starts. Its arrival shows the send got past the dead entry.
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));
        // Delivery is not enough: the row must also leave the table.
        assertTrue(Host.runUntil(() -> queued().isEmpty(), Duration.ofSeconds(5)));
    }

    @Test
    public void aQueuedEventIsRetriedAfterFailTimeInterval() throws Exception {
        startServer(5);
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));

        // With the server stopped, both entries in the server list refuse connections.
        server.stop();
        // setPackage limits the broadcast to the app itself.
        Host.app().sendBroadcast(new Intent("com.miverel.neoprotect.action.BUTTON_BP1").setPackage(Host.app().getPackageName()));
        Host.run(Duration.ofSeconds(2)); // both servers refuse: the event stays queued
        assertTrue(queued().contains(EventType.BP1.getValue()));

        server.start();
        // 6 seconds is past the 5-second failTimeInterval, so the timed retry becomes due once the
        // server is back.
        Host.advance(Duration.ofSeconds(6));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.BP1.getValue()), Duration.ofSeconds(10)));
        assertTrue(Host.runUntil(() -> queued().isEmpty(), Duration.ofSeconds(5)));
    }

    @Test
    public void anEventRaisedWithoutAccessTokenIsRetriedAfterFailTimeInterval() throws Exception {
        startServer(5);
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));

        String token = Preferences.getAccessToken(Host.app());
        // With an empty token, the event is queued but not sent.
        Preferences.setAccessToken(Host.app(), "");
        Host.app().sendBroadcast(new Intent("com.miverel.neoprotect.action.BUTTON_BP1").setPackage(Host.app().getPackageName()));
        Host.run(Duration.ofSeconds(1)); // no request is sent: the event stays queued
        assertTrue(queued().contains(EventType.BP1.getValue()));

        Preferences.setAccessToken(Host.app(), token);
        // The token is restored before the advance, so the retry that falls due can send the
        // event.
        Host.advance(Duration.ofSeconds(6));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.BP1.getValue()), Duration.ofSeconds(10)));
    }

    @Test
    public void eventsQueuedAtExitAreResentAtTheNextServiceStart() throws Exception {
        startServer(3600); // no timed retry within the test
        Activity main = Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));

        server.stop();
        // Exiting from the main screen's menu while the server is down leaves EXIT and STOP queued
        // and removes the service.
        shadowOf(main).clickMenuItem(R.id.action_exit_application);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.ptiService() == null
                && queued().containsAll(List.of(EventType.EXIT.getValue(), EventType.STOP.getValue())), Duration.ofSeconds(10)));

        server.start();
        // Launching again restarts the service, which must send the queued rows without waiting
        // for a timed retry, since 3600 seconds rules that out.
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().containsAll(List.of(EventType.EXIT.getValue(), EventType.STOP.getValue())),
                Duration.ofSeconds(20)));
        assertTrue(Host.runUntil(() -> queued().isEmpty(), Duration.ofSeconds(5)));
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket is closed on return, leaving the
        // port free for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The types of the events in the database queue. */
    private static List<Integer> queued() {
        List<Integer> types = new ArrayList<>();
        // Opens a new DatabaseHelper each time, closed together with the cursor by
        // try-with-resources. An empty table gives an empty list.
        try (DatabaseHelper db = new DatabaseHelper(Host.app());
             Cursor c = db.getReadableDatabase().rawQuery("SELECT type FROM event", null)) {
            while (c.moveToNext()) types.add(c.getInt(0));
        }
        return types;
    }
}
