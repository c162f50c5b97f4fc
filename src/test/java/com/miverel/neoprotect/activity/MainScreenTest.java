/*
 * Checks the main screen against the stub server's configuration. One test checks the title, the
 * thumbnails and their dimming, the widget list and the state card, which turns from a red warning
 * to purple once the indoor/outdoor widget is used. Another holds config-defined progress buttons
 * for more or less than their durations and checks the events sent and whether the alarm screen
 * opens. A widget dragged through the touch helper's callback must keep its new order after a
 * relaunch. Exit from the menu must send EXIT and STOP and close everything.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.view.ProgressButton;
import com.miverel.neoprotect.view.WidgetAdapter;
import com.miverel.neoprotect.view.WidgetIndoorOutdoor;
import com.miverel.neoprotect.view.WidgetTest;
import com.miverel.neoprotect.view.WidgetTimer;
import com.miverel.neoprotect.view.WidgetUpdate;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7 main screen state, J12 config buttons, J13 widget order, J17 exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    /**
     * Each key goes one level deeper into the served configuration; with no keys the root is
     * returned.
     */
    private JsonObject config(String... path) {
        JsonObject o = server.config();
        for (String key : path) o = o.getAsJsonObject(key);
        return o;
    }

    private Activity start() {
        // Install, sign-in and launch run in this order, then one second passes so the screen can
        // take in the configuration.
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Activity activity = Host.launch();
        Host.run(Duration.ofSeconds(1));
        return activity;
    }

    private static List<Class<?>> widgets(Activity activity) {
        // Returns the widget classes in adapter order, which is the order the tests compare.
        WidgetAdapter adapter = (WidgetAdapter) ((RecyclerView) activity.findViewById(R.id.rv_widgets)).getAdapter();
        List<Class<?>> classes = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) classes.add(adapter.getWidget(i).getClass());
        return classes;
    }

    private static View row(Activity activity, int list, int position) {
        RecyclerView rv = activity.findViewById(list);
        // The list is measured at exactly 1080 px wide and at most 4000 px tall and then laid out,
        // so its view holders exist; without layout findViewHolderForAdapterPosition returns null
        // and itemView throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theScreenFollowsConfigAndServiceErrors() {
        // Tilt fall and shake SOS are enabled, the update widget is switched off and an
        // indoor/outdoor detection mode is set, which the assertions below reflect.
        server.config().addProperty("ptiName", "Chantier Nord");
        server.config().addProperty("updatingWidget", false);
        config("fall", "tilt").addProperty("enable", true);
        config("sos", "shake").addProperty("enable", true);
        config("indoorOutdoor").addProperty("detectionMode", 1);
        Activity activity = start();

        assertEquals("Chantier Nord", activity.getTitle().toString());
        // Thumbnails: fall (tilt), immobility, shake, power button; disabled ones are dimmed.
        float[] alphas = new float[4];
        for (int i = 0; i < 4; i++) alphas[i] = row(activity, R.id.rv_pti_thumbnails, i).findViewById(R.id.tv_text).getAlpha();
        // Alpha 1 means enabled and 0.4 dimmed: tilt fall and shake are on, while immobility and
        // the power button are not.
        assertArrayEquals(new float[]{1f, 0.4f, 1f, 0.4f}, alphas, 0.01f);
        // Compared with the default list Test, Timer, Update of the drag test, the update widget
        // is gone and the indoor/outdoor widget takes its place.
        assertEquals(Arrays.asList(WidgetTest.class, WidgetTimer.class, WidgetIndoorOutdoor.class), widgets(activity));
        // With no buttons in the configuration, the first progress button is titled SOS.
        assertEquals("SOS", ((ProgressButton) row(activity, R.id.rv_progress_buttons, 0).findViewById(R.id.progress_button)).getText());

        // The undefined indoor/outdoor state is an error of the service: listed on a red card.
        TextView state = activity.findViewById(R.id.tv_title);
        MaterialCardView card = activity.findViewById(R.id.ecv_pti_state);
        assertEquals(activity.getString(R.string.warning), state.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red), card.getCardBackgroundColor().getDefaultColor());
        assertEquals(activity.getString(R.string.indoor_outdoor_status_undefined),
                ((TextView) row(activity, R.id.rv_messages, 0)).getText().toString());

        // Outdoor chosen on the widget: no error left.
        row(activity, R.id.rv_widgets, 2).findViewById(R.id.card).performLongClick();
        Host.run(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.safety_is_enabled), state.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.purple), card.getCardBackgroundColor().getDefaultColor());
        // Once the state is no longer undefined the message list is empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_messages)).getAdapter().getItemCount());
    }

    @Test
    public void heldConfigButtonsSendTheirEventsAndAnEarlyReleaseNothing() {
        // Two buttons: SOS must be held 1000 ms and asks for the alarm screen, while Pause needs
        // 500 ms and does not.
        JsonArray buttons = JsonParser.parseString("[{\"title\":{\"text\":\"SOS\"},\"duration\":1000,"
                + "\"action\":\"com.miverel.neoprotect.action.BUTTON_SOS\",\"alarm\":true},"
                + "{\"title\":{\"text\":\"Pause\"},\"duration\":500,"
                + "\"action\":\"com.miverel.neoprotect.action.BUTTON_BP2\",\"alarm\":false}]").getAsJsonArray();
        server.config().add("buttons", buttons);
        Activity activity = start();
        ProgressButton sos = row(activity, R.id.rv_progress_buttons, 0).findViewById(R.id.progress_button);
        ProgressButton pause = row(activity, R.id.rv_progress_buttons, 1).findViewById(R.id.progress_button);

        // 600 ms is longer than Pause's 500 ms, so BP2 must be sent.
        hold(pause, 600);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.BP2.getValue()), Duration.ofSeconds(10)));
        assertEquals(MainActivity.class, Host.top().getClass()); // no alarm asked

        // 500 ms is under SOS's 1000 ms, so nothing may be sent; 1100 ms below is over it and
        // opens the alarm screen.
        hold(sos, 500); // released before its duration
        Host.run(Duration.ofSeconds(1));
        assertFalse(server.eventTypes().contains(EventType.SOS.getValue()));

        hold(sos, 1100);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.SOS.getValue()), Duration.ofSeconds(10)));
        assertEquals(AlarmActivity.class, Host.top().getClass());
    }

    private static void hold(View button, long millis) {
        // The button is marked pressed and long-clicked, held for the given time and then
        // released; 600 ms more pass after the release, so every hold takes millis plus 600 ms of
        // host time.
        button.setPressed(true);
        button.performLongClick();
        Host.advance(Duration.ofMillis(millis));
        button.setPressed(false);
        Host.advance(Duration.ofMillis(600));
    }

    @Test
    public void aDraggedWidgetKeepsItsPlaceAtTheNextStart() throws Exception {
        Activity activity = start();
        assertEquals(Arrays.asList(WidgetTest.class, WidgetTimer.class, WidgetUpdate.class), widgets(activity));
        RecyclerView rv = activity.findViewById(R.id.rv_widgets);
        // Lays the list out so the view holders at positions 0 and 2 exist for onMove.
        row(activity, R.id.rv_widgets, 0);
        // The drag callback is reached through the private itemTouchHelper field of MainActivity
        // and the mCallback field of ItemTouchHelper, and onMove is called on it directly.
        Field helper = MainActivity.class.getDeclaredField("itemTouchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(helper.get(activity));
        drag.onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(2));

        // Moving item 0 to position 2 shifts the other two up: Test, Timer, Update becomes Timer,
        // Update, Test.
        List<Class<?>> moved = Arrays.asList(WidgetTimer.class, WidgetUpdate.class, WidgetTest.class);
        assertEquals(moved, widgets(activity));
        List<String> names = new ArrayList<>();
        for (Class<?> c : moved) names.add(c.getName());
        // The new order is stored as fully qualified class names.
        assertEquals(names, Preferences.getWidgets(activity));

        // The screen is finished and launched again, and the new one must show the stored order.
        activity.finish();
        Host.step();
        assertEquals(moved, widgets(Host.launch()));
    }

    @Test
    public void exitSendsExitStopsSafetyAndClosesTheApp() {
        Activity activity = start();
        // The options menu is built into a RoboMenu only to check that the exit item is visible.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_exit_application).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_exit_application);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both EXIT and STOP must reach the server within 10 s, in any order.
        assertTrue(Host.runUntil(() -> server.eventTypes().containsAll(
                Arrays.asList(EventType.EXIT.getValue(), EventType.STOP.getValue())), Duration.ofSeconds(10)));
        assertNull(Host.ptiService());
        assertTrue(activity.isFinishing());
        assertNull(Host.top());
    }
}
