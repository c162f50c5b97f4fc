/*
 * Turns airplane-mode, mobile-data and wifi callbacks into events for a nested state machine, and
 * reports the result to registered IServersReachabilityListener objects. start() records the
 * servers and timeout, builds a fresh StateMachine and registers the airplane, data and wifi
 * listeners, whose callbacks pass through the public event methods into StateMachine. While any
 * network is up, the machine stays inside DataOrWifiConnected. Entering that state starts one
 * ServerReachabilityListener per usable server, and leaving it stops them all. The shared
 * reachableServers list turns the per-server reports into ServersReachable and ServersUnreachable
 * events, and stop() unregisters everything.
 */
package com.miverel.neoprotect.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miverel.neoprotect.model.HttpServerInfo;

import java.util.ArrayList;
import java.util.List;

public class ServersReachabilityMonitoring implements AirplaneModeListener.IAirplaneModeListener, SimStateChangedListener.ISimStateChangedListener, DataConnectionListener.IDataConnectionListener, WifiStateChangedListener.IWifiStateChangedListener {

    private static final String TAG = ServersReachabilityMonitoring.class.getSimpleName();

    /**
     * Callbacks fired on state-machine entries: airplane on or data disconnected when no network
     * is left, airplane off plus data connected when a network appears, and servers reachable or
     * unreachable as the reachable set fills or empties.
     */
    public interface IServersReachabilityListener {
        void onAirplaneModeOn();
        void onAirplaneModeOff();
        void onDataDisconnected();
        void onDataConnected();
        void onServersUnreachable();
        void onServersReachable();
    }
    /**
     * Servers given to the last start(); read again on every entry into DataOrWifiConnected, so
     * the pingers are rebuilt from it after each reconnect.
     */
    private List<HttpServerInfo> monitoredServers;
    /**
     * Handed on to DataConnectionListener.listen, and compared in start() to decide whether
     * monitoring must be restarted.
     */
    private int networkLossTimeout;
    /**
     * Holds one pinger per usable server, filled while DataOrWifiConnected is active and emptied
     * on its exit; it is null before start() and after stop().
     */
    private List<ServerReachabilityListener> serverReachabilityListeners;
    /**
     * Addresses currently reported reachable, kept without duplicates; the list going from empty
     * to one entry, or back to empty, drives the server events.
     */
    private List<String> reachableServers;
    private boolean running = false;

    private final Context context;

    private AirplaneModeListener airplaneModeListener;
    private SimStateChangedListener simStateChangedListener;
    private DataConnectionListener dataConnectionListener;
    private WifiStateChangedListener wifiStateChangedListener;

    /**
     * Guarded by its own monitor in every add, remove and notification loop, so registering from
     * another thread does not interleave with a notification pass.
     */
    private final List<IServersReachabilityListener> listeners = new ArrayList<>();

    public ServersReachabilityMonitoring(Context context) {
        this.context = context;
    }

    public final void addListener(IServersReachabilityListener listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
        }
    }

    public final void removeListener(IServersReachabilityListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public boolean start(List<HttpServerInfo> monitoredServers, int networkLossTimeout) {

        // Without a context no system listener can be registered, so start fails and leaves any
        // current monitoring untouched.
        if (this.context == null) return false;

        // Already running with the same configuration: nothing to do
        if (this.running) {
            if (monitoredServers.equals(this.monitoredServers) && networkLossTimeout == this.networkLossTimeout) return true;
            // Any change of servers or timeout tears the old monitoring down first, so the restart
            // begins again from NetworkUndeterminated with new pingers.
            stop();
        }

        Log.d(TAG, "Monitoring of servers is started");

        this.monitoredServers = monitoredServers;
        this.networkLossTimeout = networkLossTimeout;
        // The lists and the state machine must exist before the first listener is registered,
        // because every callback forwards to stateMachine and entering DataOrWifiConnected fills
        // these lists.
        this.serverReachabilityListeners = new ArrayList<>();
        this.reachableServers = new ArrayList<>();
        this.stateMachine = new StateMachine(this);

        // No SIM listener is registered here, so SIM state is not watched.
        this.airplaneModeListener = new AirplaneModeListener(this.context);
        this.airplaneModeListener.listen(this);

        this.dataConnectionListener = new DataConnectionListener(this.context);
        this.dataConnectionListener.listen(this.networkLossTimeout, this);

        this.wifiStateChangedListener = new WifiStateChangedListener(this.context);
        this.wifiStateChangedListener.listen(this);

        this.running = true;
        return true;
    }

    /**
     * Unregisters the system listeners and stops every pinger directly, without going through the
     * state machine, so listeners get no final notification. A second call only logs, since each
     * step checks for null first.
     */
    public boolean stop() {

        Log.d(TAG, "Monitoring of servers is stopped");

        if (this.airplaneModeListener != null) {
            this.airplaneModeListener.unlisten();
            this.airplaneModeListener = null;
        }

        if (this.dataConnectionListener != null) {
            this.dataConnectionListener.unlisten();
            this.dataConnectionListener = null;
        }

        if (this.wifiStateChangedListener != null) {
            this.wifiStateChangedListener.unlisten();
            this.wifiStateChangedListener = null;
        }

        if (this.serverReachabilityListeners != null) {
            for (ServerReachabilityListener serverReachabilityListener : this.serverReachabilityListeners)
                serverReachabilityListener.unlisten();
            this.serverReachabilityListeners.clear();
            this.serverReachabilityListeners = null;
        }

        if (this.reachableServers != null) this.reachableServers.clear();

        this.running = false;
        return true;
    }

    @Override
    public void onAirplaneModeOn() {
        airplaneModeOn();
    }

    @Override
    public void onAirplaneModeOff() {
        airplaneModeOff();
    }

    /**
     * SIM changes take no part in the state machine.
     */
    @Override
    public void onSimReady() {
    }

    @Override
    public void onSimAbsent() {
    }

    @Override
    public void onDataConnected() {
        dataConnected();
    }

    @Override
    public void onDataDisconnected() {
        dataDisconnected();
    }

    /**
     * Turning the wifi radio on or off is ignored; only wifi connect and disconnect below reach
     * the state machine.
     */
    @Override
    public void onWifiEnabled() {

    }

    @Override
    public void onWifiDisabled() {

    }

    @Override
    public void onWifiConnected() {
        wifiConnected();
    }

    @Override
    public void onWifiDisconnected() {
        wifiDisconnected();
    }

    /**
     * Nested machine whose current state is always one with no children. The three Servers* states
     * share DataOrWifiConnected as parent, so an event a child does not handle is handed to the
     * parent, and leaving the parent from any child exits both.
     */
    private static class StateMachine {
        /**
         * MissingNetwork is raised only when data and wifi are both down; airplane mode itself
         * does not change the connection flags.
         */
        private enum Event {
            AirplaneModeOn,
            AirplaneModeOff,
            DataConnected,
            WifiConnected,
            ServersReachable,
            ServersUnreachable,
            MissingNetwork
        }

        private enum State {
            /**
             * Start state; AirplaneModeOff is ignored here because only a connect event shows that
             * a network exists.
             */
            NetworkUndeterminated(null) {
                @Override
                void entry(final StateMachine context) { }
                @Override
                boolean process(final StateMachine context, final Event event) {
                    boolean eventProcessed = false;
                    switch(event) {
                        case AirplaneModeOn:
                        case MissingNetwork:
                            // state is this here, so exitAll exits just this state before the
                            // move.
                            context.exitAll(context.state, this);
                            context.enterState(State.AirplaneModeOrMissingNetwork);
                            eventProcessed = true;
                            break;
                        case DataConnected:
                        case WifiConnected:
                            context.exitAll(context.state, this);
                            // The parent is entered first, which starts the pingers, and the
                            // machine then waits in ServersUndeterminated for the first
                            // reachability report.
                            context.enterState(State.DataOrWifiConnected, State.ServersUndeterminated);
                            eventProcessed = true;
                            break;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) { }

            },
            AirplaneModeOrMissingNetwork(null) {
                @Override
                void entry(final StateMachine context) {
                    context.context.entryAirplaneModeOrMissingNetwork();
                }
                @Override
                boolean process(final StateMachine context, final Event event) {
                    boolean eventProcessed = false;
                    switch(event) {
                        case AirplaneModeOff:
                            // A link that stayed up through airplane mode sends no new connect
                            // event, so airplane mode off goes back to connected on its own.
                            if (!context.isDataConnected && !context.isWifiConnected) break;
                        case DataConnected:
                        case WifiConnected:
                            // exitAll exits only this state, since it has no children.
                            context.exitAll(context.state, this);
                            context.enterState(State.DataOrWifiConnected, State.ServersUndeterminated);
                            eventProcessed = true;
                            break;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) { }
            },
            DataOrWifiConnected(null) {
                @Override
                void entry(final StateMachine context) {
                    // Starts the pingers and tells listeners the network is back. This runs once
                    // per stay, because repeated connect events while a child is current are
                    // passed up here and ignored.
                    context.context.entryDataOrWifiConnected();
                }
                @Override
                boolean process(final StateMachine context, final Event event) {

                    boolean eventProcessed = false;
                    switch(event) {
                        // Reached either directly or from a child's default branch, where
                        // context.state is the child, so exitAll exits the child and then this
                        // state, stopping every pinger. Example: in ServersReachable,
                        // AirplaneModeOn exits ServersReachable, exits DataOrWifiConnected, then
                        // enters AirplaneModeOrMissingNetwork.
                        case AirplaneModeOn:
                        case MissingNetwork:
                            context.exitAll(context.state, this);
                            context.enterState(State.AirplaneModeOrMissingNetwork);
                            eventProcessed = true;
                            break;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) {
                    // Stops all pingers and forgets the reachable addresses, so a later re-entry
                    // starts from an empty set.
                    context.context.exitDataOrWifiConnected();
                }
            },
            /**
             * Connected, but no pinger has reported yet.
             */
            ServersUndeterminated(DataOrWifiConnected) {
                @Override
                void entry(final StateMachine context) { }
                @Override
                boolean process(final StateMachine context, final Event event) {
                    boolean eventProcessed = false;
                    switch(event) {
                        case ServersReachable:
                            // Only the child is left; the parent stays entered, so the pingers
                            // keep running.
                            context.exit(this);
                            context.enterState(State.ServersReachable);
                            eventProcessed = true;
                            break;
                        case ServersUnreachable:
                            context.exit(this);
                            context.enterState(State.ServersUnreachable);
                            eventProcessed = true;
                            break;
                        default:
                            // Everything else, including network loss, goes to
                            // DataOrWifiConnected, and the child reports the event handled
                            // whatever the parent returns.
                            parent.process(context, event);
                            eventProcessed = true;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) { }

            },
            ServersReachable(DataOrWifiConnected) {
                @Override
                void entry(final StateMachine context) {
                    context.context.entryServersReachable();
                }
                @Override
                boolean process(final StateMachine context, final Event event) {
                    boolean eventProcessed = false;
                    switch(event) {
                        // Leaving for ServersUnreachable exits only this child, so the parent's
                        // pingers keep running.
                        case ServersUnreachable:
                            context.exit(this);
                            context.enterState(State.ServersUnreachable);
                            eventProcessed = true;
                            break;
                        default:
                            parent.process(context, event);
                            eventProcessed = true;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) { }
            },
            ServersUnreachable(DataOrWifiConnected) {
                @Override
                void entry(final StateMachine context) {
                    context.context.entryServersUnreachable();
                }
                @Override
                boolean process(final StateMachine context, final Event event) {
                    boolean eventProcessed = false;
                    switch(event) {
                        // Leaving for ServersReachable exits only this child, so the parent's
                        // pingers keep running.
                        case ServersReachable:
                            context.exit(this);
                            context.enterState(State.ServersReachable);
                            eventProcessed = true;
                            break;
                        default:
                            parent.process(context, event);
                            eventProcessed = true;
                    }
                    return eventProcessed;
                }
                @Override
                void exit(final StateMachine context) { }
            };

            /**
             * Enclosing state, or null for top-level states; only the Servers* states have one.
             */
            State parent;

            State(State parent) {
                this.parent = parent;
            }

            /**
             * Returns true when the event caused a transition or was handed to a parent; otherwise
             * the event is dropped with no change.
             */
            abstract boolean process(final StateMachine context, final Event event);
            abstract void entry(final StateMachine context);
            abstract void exit(final StateMachine context);
        }

        private final ServersReachabilityMonitoring context;
        private State state;
        /**
         * Connection flags are updated before each event is processed, so the AirplaneModeOff
         * check and the disconnect checks see the newest values.
         */
        private boolean isDataConnected;
        private boolean isWifiConnected;

        StateMachine(ServersReachabilityMonitoring context) {
            this.context = context;
            // Each new machine knows nothing about the network yet; start() builds a fresh one, so
            // state from earlier monitoring does not carry over.
            this.state = State.NetworkUndeterminated;
            this.isDataConnected = false;
            this.isWifiConnected = false;
        }

        private void airplaneModeOn() {
            state.process(this, Event.AirplaneModeOn);
        }

        private void airplaneModeOff() {
            state.process(this, Event.AirplaneModeOff);
        }

        private void dataConnected() {
            isDataConnected = true;
            state.process(this, Event.DataConnected);
        }

        /**
         * Losing data while wifi is still up keeps the connected state and its pingers. Example:
         * wifi and data both up; data drops, nothing happens; wifi then drops, MissingNetwork is
         * raised.
         */
        private void dataDisconnected() {
            isDataConnected = false;
            if (isWifiConnected == false) {
                state.process(this, Event.MissingNetwork);
            }
        }

        private void wifiConnected() {
            isWifiConnected = true;
            state.process(this, Event.WifiConnected);
        }

        /**
         * Mirror of dataDisconnected, with the roles of the two flags swapped.
         */
        private void wifiDisconnected() {
            isWifiConnected = false;
            if (isDataConnected == false) {
                state.process(this, Event.MissingNetwork);
            }
        }

        private void serversReachable() {
            state.process(this, Event.ServersReachable);
        }

        private void serversUnreachable() {
            state.process(this, Event.ServersUnreachable);
        }

        State getState() {
            return state;
        }

        /**
         * States are entered in the order given, outermost first, and the last one becomes
         * current. states must not be empty.
         */
        private void enterState(State ...states) {
            for (State s : states) {
                Log.d(TAG, "entry state " + s);
                s.entry(this);
            }
            state = states[states.length - 1];
        }

        private void exit(final State s) {
            Log.d(TAG, "exit state " + s);
            s.exit(this);
        }

        // Exits current and its parents up to and including superState
        private void exitAll(State current, State superState) {
            // superState must be current or one of its ancestors, otherwise the walk runs past the
            // top-level state.
            while (true) {
                exit(current);
                if (current == superState) return;
                current = current.parent;
            }
        }
    }

    /**
     * Public event entry points used by the listener callbacks and the pingers; each one needs
     * start() to have created stateMachine first.
     */
    public void airplaneModeOn() {
        stateMachine.airplaneModeOn();
    }

    public void airplaneModeOff() {
        stateMachine.airplaneModeOff();
    }

    public void dataConnected() {
        stateMachine.dataConnected();
    }

    public void dataDisconnected() {
        stateMachine.dataDisconnected();
    }

    public void wifiConnected() {
        stateMachine.wifiConnected();
    }

    public void wifiDisconnected() {
        stateMachine.wifiDisconnected();
    }

    public void serversReachable() {
        stateMachine.serversReachable();
    }

    public void serversUnreachable() {
        stateMachine.serversUnreachable();
    }

    private void entryDataOrWifiConnected() {
        synchronized(this.listeners) {
            for (IServersReachabilityListener listener : this.listeners) {
                // Both callbacks are sent whether wifi or data brought the network back, because
                // this state covers both.
                listener.onAirplaneModeOff();
                listener.onDataConnected();
            }
        }
        for (HttpServerInfo serverInfo : this.monitoredServers) {
            // Servers with no address or a non-positive ping interval are skipped; if all of them
            // are skipped, no reachability reports follow and the machine stays in
            // ServersUndeterminated.
            if (serverInfo == null || TextUtils.isEmpty(serverInfo.getAddress()) || serverInfo.getPingInterval() <= 0) {
                continue;
            }
            ServerReachabilityListener serverReachabilityListener = new ServerReachabilityListener();
            serverReachabilityListener.listen(
                    serverInfo.getAddress(),
                    serverInfo.getPingInterval(),
                    new ServerReachabilityListener.IServerReachabilityListener() {

                        @Override
                        public void onServerReachable(String address) {
                            // Only the change from no reachable server to one raises
                            // ServersReachable; further addresses are just recorded, and a
                            // repeated known address changes nothing. Example: A reachable gives
                            // [A] and the event; B reachable gives [A, B] and no event.
                            if (ServersReachabilityMonitoring.this.reachableServers.size() == 0) {
                                ServersReachabilityMonitoring.this.reachableServers.add(address);
                                Log.d(TAG, "number of reachable servers: " + ServersReachabilityMonitoring.this.reachableServers.size());

                                ServersReachabilityMonitoring.this.serversReachable();
                            }
                            else if (ServersReachabilityMonitoring.this.reachableServers.contains(address) == false) {
                                ServersReachabilityMonitoring.this.reachableServers.add(address);
                                Log.d(TAG, "number of reachable servers: " + ServersReachabilityMonitoring.this.reachableServers.size());
                            }
                        }

                        @Override
                        public void onServerUnreachable(String address) {
                            // Removing an unknown address changes nothing, but the event still
                            // fires on an empty list, so a first unreachable report moves
                            // ServersUndeterminated to ServersUnreachable. Continuing the example:
                            // A lost gives [B]; B lost gives [] and ServersUnreachable.
                            ServersReachabilityMonitoring.this.reachableServers.remove(address);
                            Log.d(TAG, "number of reachable servers: " + ServersReachabilityMonitoring.this.reachableServers.size());

                            if (ServersReachabilityMonitoring.this.reachableServers.size() == 0) ServersReachabilityMonitoring.this.serversUnreachable();
                        }
                    }
            );
            this.serverReachabilityListeners.add(serverReachabilityListener);
        }
    }

    /**
     * Pingers stop and the set is cleared on every exit, so the next entry rebuilds both from
     * monitoredServers.
     */
    private void exitDataOrWifiConnected() {
        for (ServerReachabilityListener serverReachabilityListener : this.serverReachabilityListeners) {
            serverReachabilityListener.unlisten();
        }
        this.serverReachabilityListeners.clear();
        this.reachableServers.clear();
    }

    private void entryAirplaneModeOrMissingNetwork() {
        // This state covers both causes, so the live airplane setting decides which callback
        // listeners get.
        if (AirplaneModeListener.isAirplaneModeOn(this.context)) {
            synchronized(this.listeners) {
                for (IServersReachabilityListener listener : this.listeners) {
                    listener.onAirplaneModeOn();
                }
            }
        }
        else {
            synchronized(this.listeners) {
                for (IServersReachabilityListener listener : this.listeners) {
                    listener.onDataDisconnected();
                }
            }
        }
    }

    private void entryServersReachable() {
        synchronized(this.listeners) {
            for (IServersReachabilityListener listener : this.listeners) {
                listener.onServersReachable();
            }
        }
    }

    private void entryServersUnreachable() {
        synchronized(this.listeners) {
            for (IServersReachabilityListener listener : this.listeners) {
                listener.onServersUnreachable();
            }
        }
    }

    /**
     * Created by start(); it is null until then.
     */
    private StateMachine stateMachine;
}
