/*
 * Drives the timer widget on the main screen. startTimer writes the timer length and a 3-minute
 * prealarm into the served config, signs in, launches, clicks the widget card, and presses start
 * in the TimerMaterialDialog. It then waits until the countdown text appears. The launched
 * activity is kept in a field that card(), remaining() and widgetText() read. card() lays out the
 * RecyclerView by hand so view holders exist, then finds the position holding a WidgetTimer. Tests
 * advance simulated time into the prealarm and end the timer by the slide, by the widget's stop
 * dialog, or by leaving the prealarm unanswered. They also check the time shown for long timers
 * and for picked timers.
 */
package com.miverel.neoprotect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
import com.miverel.neoprotect.activity.MainActivity;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

/** J10 timer: started from its widget, counted down on it, ended by prealarm, slide or widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTimerTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    /**
     * Set by startTimer; the card and text helpers read from it, so they work only after a timer
     * test has launched.
     */
    private Activity activity;

    /** Signs in with a fixed timer of this many minutes (3 of prealarm) and starts it from the widget. */
    private void startTimer(int minutes) {
        // A no-op action keeps the picker's own values.
        startTimer(minutes, picker -> {});
    }

    /** The same, with this done on the dialog before OK. */
    private void startTimer(int minutes, Consumer<TimerMaterialDialog> pick) {
        JsonObject timer = server.config().getAsJsonObject("timer");
        timer.addProperty("value", minutes);
        timer.addProperty("prealarmDuration", 3);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        activity = Host.launch();
        // One second of running lets the main screen fill its widget list before the card is
        // looked up.
        Host.run(Duration.ofSeconds(1));
        card().performClick();
        TimerMaterialDialog picker = (TimerMaterialDialog) ShadowDialog.getLatestDialog();
        // The caller's changes are made after the dialog opens and before start is pressed, so
        // they shape the timer that starts.
        pick.accept(picker);
        picker.findViewById(R.id.btn_start).performClick();
        // A non-empty countdown is the sign the timer has started.
        assertTrue(Host.runUntil(() -> !remaining().isEmpty(), Duration.ofSeconds(10)));
    }

    private CardView card() {
        RecyclerView rv = activity.findViewById(R.id.rv_widgets);
        // A RecyclerView creates no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null. The width is 1080 px exactly and the
        // height up to 4000 px.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        WidgetAdapter adapter = (WidgetAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // instanceof also accepts subclasses of WidgetTimer, unlike the exact class match in
            // WidgetsTest.
            if (adapter.getWidget(i) instanceof WidgetTimer) return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.card);
        }
        throw new AssertionError("no timer widget");
    }

    /** The countdown shown on the widget, empty when idle. */
    private String remaining() {
        TextView view = card().findViewById(R.id.text_right_image);
        // A hidden text view counts as no countdown, so callers can test isEmpty instead of
        // reading stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String widgetText() {
        return ((TextView) card().findViewById(R.id.text)).getText().toString();
    }

    /** Lets the countdown run into its prealarm (the last 3 minutes). */
    private PrealarmActivity prealarm() {
        // The lambda itself moves the clock 10 s per poll until PrealarmActivity is on top. With 5
        // minutes and 3 of prealarm, that takes about 2 minutes of clock.
        assertTrue(Host.runUntil(() -> {
            Host.advance(Duration.ofSeconds(10));
            return Host.top() instanceof PrealarmActivity;
        }, Duration.ofSeconds(60)));
        return (PrealarmActivity) Host.top();
    }

    @Test
    public void timerCountsDownRefusesExitAndSlideAcknowledgesItsPrealarm() {
        startTimer(5);
        // A 5-minute timer shows 04:5x right after start, so the countdown is shown as mm:ss and
        // has begun from 05:00.
        assertTrue(remaining(), remaining().startsWith("04:5"));
        assertEquals(activity.getString(R.string.click_to_stop), widgetText());

        shadowOf(activity).clickMenuItem(R.id.action_exit_application);
        // The refusal is a toast, and no confirmation dialog is created.
        assertEquals(activity.getString(R.string.cannot_exit_app_because_timer_in_progress), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SlideToActView slide = prealarm().findViewById(R.id.slide_to_cancel);
        // The slide listener is called directly rather than through a drag gesture.
        slide.getOnSlideCompleteListener().onSlideComplete(slide);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.TIMER_ACK.getValue()), Duration.ofSeconds(10)));
        assertTrue(Host.runUntil(() -> remaining().isEmpty(), Duration.ofSeconds(10)));
        assertEquals(activity.getString(R.string.click_to_start), widgetText());
        assertFalse(Host.ptiService().isTimerRunning());
        assertEquals(MainActivity.class, Host.top().getClass());
    }

    @Test
    public void anUnansweredPrealarmRaisesTheTimerNackAlarm() {
        startTimer(4);
        prealarm();
        // Same stepping as prealarm(), 10 s per poll, until TIMER_NACK arrives without any
        // acknowledgement.
        assertTrue(Host.runUntil(() -> {
            Host.advance(Duration.ofSeconds(10));
            return server.eventTypes().contains(EventType.TIMER_NACK.getValue());
        }, Duration.ofSeconds(60)));
        assertEquals(AlarmActivity.class, Host.top().getClass());
        assertFalse(server.eventTypes().contains(EventType.TIMER_ACK.getValue()));
    }

    @Test
    public void theWidgetStopsARunningTimer() {
        startTimer(5);
        Host.advance(Duration.ofSeconds(2)); // past the card's suspension after the first click
        // A click on the card of a running timer opens a dialog whose positive button stops it.
        card().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> remaining().isEmpty(), Duration.ofSeconds(10)));
        assertFalse(Host.ptiService().isTimerRunning());
    }

    /** A fixed timer of an hour or more kept its minutes (90 came back as 119). */
    @Test
    public void aFixedTimerOf90MinutesRunsFor90() {
        startTimer(90);
        // From an hour up the countdown is hh:mm:ss, so 90 minutes starts as 01:29:ss.
        assertTrue(remaining(), remaining().startsWith("01:29:"));
    }

    /** Opened at its top hour, the picker let the minutes pass the maximum (150 up to 179). */
    @Test
    public void aTimerPickedOnThePhoneStopsAtItsMaximum() {
        server.config().getAsJsonObject("timer").addProperty("timerOnPhone", true);
        server.config().getAsJsonObject("timer").addProperty("maxTime", 150);
        startTimer(150, picker -> {
            NumberPicker minutes = picker.findViewById(R.id.picker_min);
            // With maxTime and value both 150, the highest minute offered must still give 150
            // minutes, shown as 02:29:ss.
            minutes.setValue(minutes.getMaxValue());            // the highest minute it offers
        });
        assertTrue(remaining(), remaining().startsWith("02:29:"));
    }
}
