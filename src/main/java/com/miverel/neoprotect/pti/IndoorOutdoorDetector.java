/*
 * Tracks whether the user is indoors, outdoors or neither with a small state machine and reports
 * each change to an IndoorOutdoorListener. Events arrive from button (BP) broadcasts, push
 * broadcasts, beacon location callbacks and direct calls; each public event method hands its event
 * to the current State, which decides whether to move. A move runs exit on the old state, then
 * enterState, which switches the field and runs entry, where the listener is told. The constructor
 * registers both receivers and the beacon listener, and stop must be called to release them.
 */
package com.miverel.neoprotect.pti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.indoor.CurrentBeacon;
import com.miverel.neoprotect.model.NeoProtectParameters;

public class IndoorOutdoorDetector implements CurrentBeacon.CurrentBeaconListener {

    public static final String ACTION_BP_INDOOR = "com.miverel.neoprotect.action.BP_INDOOR";
    public static final String ACTION_BP_OUTDOOR = "com.miverel.neoprotect.action.BP_OUTDOOR";
    public static final String ACTION_PUSH_INDOOR = "com.miverel.neoprotect.action.PUSH_INDOOR";
    public static final String ACTION_PUSH_OUTDOOR = "com.miverel.neoprotect.action.PUSH_OUTDOOR";
    private static final String TAG = IndoorOutdoorDetector.class.getSimpleName();

    // Automatic
    private static final int MODE_AUTOMATIC = 3;
    // Semi-automatic
    private static final int MODE_SEMI_AUTOMATIC = 2;

    private final Context context;
    private final IndoorOutdoorListener listener;
    private final CurrentBeacon beacon;

    private State state;
    private final BpReceiver bpReceiver;
    private final PushReceiver pushReceiver;

    public IndoorOutdoorDetector(Context context, CurrentBeacon beacon, State state, IndoorOutdoorListener listener) {
        this.context = context;
        this.listener = listener;
        this.beacon = beacon;

        bpReceiver = new BpReceiver();
        IntentFilter filterBP = new IntentFilter(ACTION_BP_INDOOR);
        filterBP.addAction(ACTION_BP_OUTDOOR);
        ContextCompat.registerReceiver(context, bpReceiver, filterBP, ContextCompat.RECEIVER_NOT_EXPORTED);

        pushReceiver = new PushReceiver();
        IntentFilter filterPUSH = new IntentFilter(ACTION_PUSH_INDOOR);
        filterPUSH.addAction(ACTION_PUSH_OUTDOOR);
        ContextCompat.registerReceiver(context, pushReceiver, filterPUSH, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (beacon != null)
            beacon.addListener(this);

        // The machine always starts in Init and the requested state is fed in as an event; Init
        // accepts Indoor, Outdoor and Undefined in every mode, so it is left before the
        // constructor returns and the listener hears the starting state at once. Any other value,
        // null included, starts Undefined.
        this.state = State.Init;
        if (state == State.Indoor)
            indoor();
        else if (state == State.Outdoor)
            outdoor();
        else
            undefined();
    }

    /**
     * Call once per detector, since Android throws when asked to unregister a receiver it no
     * longer holds. State is forced to Undefined without running entry, so the listener is not
     * told.
     */
    public void stop() {
        if (bpReceiver != null)
            context.unregisterReceiver(bpReceiver);

        if (pushReceiver != null)
            context.unregisterReceiver(pushReceiver);

        if (beacon != null)
            beacon.removeListener(this);

        this.state = State.Undefined;
    }

    public void bpIndoor() {
        this.state.process(this, Event.BpIndoor);
    }

    public void bpOutdoor() {
        this.state.process(this, Event.BpOutdoor);
    }

    /**
     * The location rides on the Beacon enum constant, a single instance shared by every detector
     * in the process, so it is written just before process reads it.
     */
    public void beacon(String location) {
        Event.Beacon.tagId = location;
        this.state.process(this, Event.Beacon);
    }

    public void noBeacon() {
        this.state.process(this, Event.NoBeacon);
    }

    public void undefined() {
        this.state.process(this, Event.Undefined);
    }

    public void indoor() {
        this.state.process(this, Event.Indoor);
    }

    public void outdoor() {
        this.state.process(this, Event.Outdoor);
    }

    public State getState() {
        return state;
    }

    /**
     * The field is set to the last state before any entry runs, so listener callbacks made from
     * entry already see the new state through getState. Every caller here passes one state.
     */
    private void enterState(String tagId, State... states) {
        this.state = states[states.length - 1];
        for (State enteredState : states) {
            Log.d(TAG, "entry state " + enteredState);
            enteredState.entry(this, tagId);
        }
    }

    private void exit(State exitedState) {
        Log.d(TAG, "exit state " + exitedState);
        exitedState.exit(this);
    }

    public boolean isIndoor() {
        return state == State.Indoor;
    }

    public boolean isOutdoor() {
        return state == State.Outdoor;
    }

    public boolean isUndefined() {
        return state == State.Undefined;
    }

    @Override
    public void onLocationUpdated(String location) {
        // TextUtils.isEmpty treats null and "" alike, so either one reports lost beacons and
        // clears the remembered tag in every state but Init.
        if (!TextUtils.isEmpty(location)) {
            Log.d(TAG, "new beacon location " + location);
            beacon(location);
        } else {
            Log.d(TAG, "no more beacons detected");
            noBeacon();
        }
    }

    /**
     * Push broadcasts become Indoor or Outdoor events, which most states obey only in
     * semi-automatic or automatic mode.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_PUSH_INDOOR)) {
                    Log.d(TAG, "Push indoor is received");
                    indoor();
                } else if (intent.getAction().equals(ACTION_PUSH_OUTDOOR)){
                    Log.d(TAG, "Push outdoor is received");
                    outdoor();
                }
            }
        }
    }

    /**
     * Button broadcasts become BpIndoor or BpOutdoor events, which are not gated by the detection
     * mode; going indoor this way needs a remembered beacon tag.
     */
    private class BpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_BP_INDOOR)) {
                    Log.d(TAG, "BP indoor is detected");
                    bpIndoor();
                } else if (intent.getAction().equals(ACTION_BP_OUTDOOR)){
                    Log.d(TAG, "BP outdoor is detected");
                    bpOutdoor();
                }
            }
        }
    }

    /**
     * Because enum constants are singletons, tagId lives on the constant and is shared by every
     * detector. entry stores the tag passed by enterState, so moves from Indoor or Outdoor events
     * clear it while button moves carry it over. Example: in Undefined under semi-automatic mode a
     * beacon "A" only records the tag; BpIndoor then moves to Indoor with "A" and the listener
     * gets onIndoorDetected("A").
     */
    public enum State {

        // init means unknown location
        Init(null) {
            @Override
            void entry(IndoorOutdoorDetector detector, String tagId) {
            }

            @Override
            boolean process(IndoorOutdoorDetector detector, Event event) {
                // Only the three starting events are handled; anything else returns false and is
                // dropped, and callers ignore the return value.
                switch (event) {
                    case Undefined:
                        detector.exit(this);
                        detector.enterState(null, State.Undefined);
                        return true;
                    case Indoor:
                        detector.exit(this);
                        detector.enterState(null, State.Indoor);
                        return true;
                    case Outdoor:
                        detector.exit(this);
                        detector.enterState(null, State.Outdoor);
                        return true;
                }
                return false;
            }

            @Override
            void exit(IndoorOutdoorDetector detector) {
            }
        },

        // undefined means we are neither indoor nor outdoor
        Undefined(null) {
            @Override
            void entry(IndoorOutdoorDetector detector, String tagId) {
                this.tagId = tagId;
                if (detector.listener != null) {
                    detector.listener.onUndefinedDetected();
                }
            }

            @Override
            boolean process(IndoorOutdoorDetector detector, Event event) {
                switch (event) {
                    // BpOutdoor hands the current tag to Outdoor, so a later BpIndoor there can go
                    // back indoors without a new beacon reading.
                    case BpOutdoor:
                        detector.exit(this);
                        detector.enterState(tagId, State.Outdoor);
                        return true;
                    case BpIndoor:
                        // Without a remembered tag the state stays put and a long toast is shown
                        // instead; the event still counts as handled.
                        if (!TextUtils.isEmpty(tagId)) {
                            detector.exit(this);
                            detector.enterState(tagId, State.Indoor);
                        }
                        else
                            Toast.makeText(detector.context, detector.context.getResources().getString(R.string.get_close_beacon), Toast.LENGTH_LONG).show();
                        return true;
                    case Indoor:
                        if ((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_SEMI_AUTOMATIC) ||
                                (NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) {
                            detector.exit(this);
                            detector.enterState(null, State.Indoor);
                        }
                        return true;
                    case Outdoor:
                        if ((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_SEMI_AUTOMATIC) ||
                                (NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) {
                            detector.exit(this);
                            detector.enterState(null, State.Outdoor);
                        }
                        return true;
                    case Beacon: // in automatic mode a beacon alone means indoor
                        // The tag is recorded in every mode; only automatic mode also moves
                        // indoors with it.
                        tagId = Event.Beacon.tagId;
                        if ((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) {
                            detector.exit(this);
                            detector.enterState(tagId, State.Indoor);
                        }
                        return true;
                    case NoBeacon:
                        // Losing beacons forgets the tag, so a later BpIndoor shows the toast
                        // instead of moving.
                        tagId = null;
                        return true;
                }
                return false;
            }

            @Override
            void exit(IndoorOutdoorDetector detector) {
            }
        },
        /**
         * Indoor ignores BpIndoor and Indoor events, and its Beacon case reports every new
         * location to the listener in all modes without leaving the state.
         */
        Indoor(null) {
            @Override
            void entry(IndoorOutdoorDetector detector, String tagId) {
                this.tagId = tagId;
                if (detector.listener != null) {
                    detector.listener.onIndoorDetected(tagId);
                }
            }

            @Override
            boolean process(IndoorOutdoorDetector detector, Event event) {
                switch (event) {
                    case BpOutdoor:
                        detector.exit(this);
                        detector.enterState(tagId, State.Outdoor);
                        return true;
                    // A push Outdoor passes null, so Outdoor starts without a tag and a BpIndoor
                    // from there needs a fresh beacon first.
                    case Outdoor:
                        if ((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_SEMI_AUTOMATIC) ||
                                (NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) {
                            detector.exit(this);
                            detector.enterState(null, State.Outdoor);
                        }
                        return true;
                    case Beacon:
                        tagId = Event.Beacon.tagId;
                        if (detector.listener != null) {
                            detector.listener.onLocationUpdated(tagId);
                        }
                        return true;
                    case NoBeacon:
                        tagId = null;
                        return true;
                }
                return false;
            }

            @Override
            void exit(IndoorOutdoorDetector detector) {
            }
        },
        /**
         * Outdoor ignores BpOutdoor and Outdoor events; unlike Indoor it forwards beacon locations
         * only in semi-automatic or automatic mode, yet records the tag in every mode.
         */
        Outdoor(null) {
            @Override
            void entry(IndoorOutdoorDetector detector, String tagId) {
                this.tagId = tagId;
                if (detector.listener != null) {
                    detector.listener.onOutdoorDetected();
                }
            }

            @Override
            boolean process(IndoorOutdoorDetector detector, Event event) {
                switch (event) {
                    case BpIndoor:
                        if (!TextUtils.isEmpty(tagId)) {
                            detector.exit(this);
                            detector.enterState(tagId, State.Indoor);
                        }
                        else
                            Toast.makeText(detector.context, detector.context.getResources().getString(R.string.get_close_beacon), Toast.LENGTH_LONG).show();
                        return true;
                    case Indoor:
                        if ((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_SEMI_AUTOMATIC) ||
                                (NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) {
                            detector.exit(this);
                            detector.enterState(null, State.Indoor);
                        }
                        return true;
                    case Beacon:
                        tagId = Event.Beacon.tagId;
                        if (((NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_SEMI_AUTOMATIC) ||
                                (NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() == MODE_AUTOMATIC)) && (detector.listener != null))
                        {
                            detector.listener.onLocationUpdated(tagId);
                        }
                        return true;
                    case NoBeacon:
                        tagId = null;
                        return true;
                }
                return false;
            }

            @Override
            void exit(IndoorOutdoorDetector detector) {
            }
        };

        /**
         * Default no-op hooks; every constant overrides entry and exit, and process is abstract so
         * each state must declare which events it handles.
         */
        void entry(IndoorOutdoorDetector detector, String tagId) {
        }

        abstract boolean process(IndoorOutdoorDetector detector, Event event);

        void exit(IndoorOutdoorDetector detector) {
        }

        String tagId;
        /**
         * Set by the constructor; every constant here passes null.
         */
        State parent;

        State(State parent) {
            this.parent = parent;
        }
    }

    /**
     * Event constants are singletons too; only Beacon's tagId is written, by beacon, and the State
     * code reads it directly since both enums sit inside this class.
     */
    enum Event {

        BpIndoor,
        BpOutdoor,
        Beacon,
        NoBeacon,
        Indoor,
        Outdoor,
        Undefined;

        private String tagId = "";
    }
}
