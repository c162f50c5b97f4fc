/*
 * Covers the widgets of the main screen: connection test, config update and indoor/outdoor, plus
 * wifi filters and restarting safety. start() signs in, launches, and runs one second so the
 * widget list exists. card(Class) lays out the RecyclerView and returns the card of the widget
 * whose class matches exactly. Tests change the stub server's JSON config, with config(path) for
 * nested sections, before start or before an update. They stop the server to reach failure paths.
 * Results are read from dialog text, toasts, the widget title and event counts on the server.
 */
package com.miverel.neoprotect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** J8 connection test, J9 config update, J11 indoor/outdoor: the widgets of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    private Activity activity;

    /**
     * Walks nested objects, so config("indoor", "wifi") returns the wifi object inside indoor.
     * With no keys it returns the root, and a missing key gives null, or throws on the next step.
     */
    private JsonObject config(String... path) {
        JsonObject o = server.config();
        for (String key : path) o = o.getAsJsonObject(key);
        return o;
    }

    private void start() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        activity = Host.launch();
        Host.run(Duration.ofSeconds(1));
    }

    /** The card of the widget of this class on the main screen. */
    private CardView card(Class<? extends Widget> widget) {
        RecyclerView rv = activity.findViewById(R.id.rv_widgets);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        WidgetAdapter adapter = (WidgetAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // getClass() == matches the exact class only, so a subclass of the requested widget is
            // not returned.
            if (adapter.getWidget(i).getClass() == widget) return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.card);
        }
        throw new AssertionError(widget + " not shown");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts duplicates, so tests can tell one event from two.
     */
    private int count(EventType type) {
        return Collections.frequency(server.eventTypes(), type.getValue());
    }

    @Test
    public void connectionTestPostsTestEventAndShowsSuccess() {
        start();
        card(WidgetTest.class).performClick();
        // The dialog view is fetched once; the lambda rereads its tv_text on each poll until the
        // result arrives.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tv_text).getRootView();
        assertTrue(Host.runUntil(() -> text(dialog, R.id.tv_text).equals(activity.getString(R.string.test_success)), Duration.ofSeconds(10)));
        // One click must give exactly one TEST event.
        assertEquals(1, count(EventType.TEST));
    }

    @Test
    public void connectionTestWithoutServerShowsFailure() {
        start();
        // The server is stopped after launch, so the app holds its config but the request fails.
        server.stop();
        card(WidgetTest.class).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tv_text).getRootView();
        assertTrue(Host.runUntil(() -> text(dialog, R.id.tv_text).equals(activity.getString(R.string.connection_failed)), Duration.ofSeconds(20)));
    }

    @Test
    public void configUpdateIsFetchedSavedAndFollowedByTheScreen() {
        start();
        // Both changes are made on the server after launch, so only the update can bring them to
        // the app.
        server.config().addProperty("ptiName", "Équipe de nuit");
        config("timer").addProperty("enable", false);
        card(WidgetUpdate.class).performClick();
        assertTrue(Host.runUntil(() -> activity.getString(R.string.settings_update_done).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10)));
        assertEquals("Équipe de nuit", activity.getTitle().toString());
        RecyclerView rv = activity.findViewById(R.id.rv_widgets);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // No WidgetTimer may remain once timer.enable is false, so the widget list was rebuilt
            // from the saved config.
            assertFalse(((WidgetAdapter) rv.getAdapter()).getWidget(i) instanceof WidgetTimer);
        }
    }

    @Test
    public void configUpdateWithoutServerSaysItFailed() {
        start();
        server.stop();
        card(WidgetUpdate.class).performClick();
        assertTrue(Host.runUntil(() -> activity.getString(R.string.failed_update_settings).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(20)));
    }

    private void startIndoorOutdoor() {
        // Mode 2 plus custom labels; the title checks below compare against these texts.
        config("indoorOutdoor").addProperty("detectionMode", 2);
        config("indoorOutdoor").addProperty("indoorText", "Dedans");
        config("indoorOutdoor").addProperty("outdoorText", "Dehors");
        config("indoorOutdoor").addProperty("unknownText", "Inconnu");
        start();
    }

    @Test
    public void indoorOutdoorFollowsWidgetPushAndWifi() {
        config("indoor", "wifi").addProperty("scanInterval", 30);
        startIndoorOutdoor();
        // Before any state is known, the title shows unknownText.
        assertEquals("Inconnu", text(card(WidgetIndoorOutdoor.class), R.id.title));

        // A long click here sends OUTDOOR and the title switches to the outdoorText label.
        card(WidgetIndoorOutdoor.class).performLongClick();
        assertTrue(Host.runUntil(() -> count(EventType.OUTDOOR) == 1, Duration.ofSeconds(10)));
        assertEquals("Dehors", text(card(WidgetIndoorOutdoor.class), R.id.title));

        // This push has no CorrelId, yet it is still acted on.
        Host.push(Map.of("command", "Indoor"));
        assertTrue(Host.runUntil(() -> count(EventType.INDOOR) == 1, Duration.ofSeconds(10)));
        assertEquals("Dedans", text(card(WidgetIndoorOutdoor.class), R.id.title));

        Host.advance(Duration.ofSeconds(2)); // past the card's suspension after the long click
        card(WidgetIndoorOutdoor.class).performClick();
        // A plain click after the Indoor push brings the state back to outdoor, so OUTDOOR now
        // counts 2.
        assertTrue(Host.runUntil(() -> count(EventType.OUTDOOR) == 2, Duration.ofSeconds(10)));
        assertEquals("Dehors", text(card(WidgetIndoorOutdoor.class), R.id.title));

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One access point in the scan. The TAG event expected below carries the last four octets
        // of its BSSID without colons.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Atelier", "aa:bb:cc:dd:ee:ff", "", -50, 2412)));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(Host.runUntil(() -> server.events().stream().anyMatch(e -> e.get("nType").getAsInt() == EventType.TAG.getValue()
                && e.get("sTagID").getAsString().equals("ccddeeff")), Duration.ofSeconds(10)));
    }

    @Test
    public void wifiFiltersEachMatchWhenOneEndsAnother() {
        config("indoor", "wifi").addProperty("scanInterval", 30);
        // Annexe Site ends with another filter, Site. The scanned SSID Atelier matches only the
        // last filter and must still give a TAG event.
        config("indoor", "wifi").addProperty("filters", "Site,Annexe Site,Atelier");
        startIndoorOutdoor();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Atelier", "aa:bb:cc:dd:ee:ff", "", -50, 2412)));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(Host.runUntil(() -> server.events().stream().anyMatch(e -> e.get("nType").getAsInt() == EventType.TAG.getValue()
                && e.get("sTagID").getAsString().equals("ccddeeff")), Duration.ofSeconds(10)));
    }

    /** The detector of a stopped safety kept answering the widget's broadcasts. */
    @Test
    public void afterSafetyOffAndOnOneClickSendsOneEvent() {
        startIndoorOutdoor();
        // Safety off the way the app does it (menu Exit), then on again at the next launch.
        shadowOf(activity).clickMenuItem(R.id.action_exit_application);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second lets the shutdown finish before the relaunch turns safety on again.
        Host.run(Duration.ofMillis(500));
        activity = Host.launch();
        Host.run(Duration.ofSeconds(1));

        card(WidgetIndoorOutdoor.class).performLongClick();
        assertTrue(Host.runUntil(() -> count(EventType.OUTDOOR) > 0, Duration.ofSeconds(10)));
        // The extra second gives a second, duplicate OUTDOOR time to arrive before the count is
        // checked.
        Host.run(Duration.ofSeconds(1));
        assertEquals(1, count(EventType.OUTDOOR));
    }
}
