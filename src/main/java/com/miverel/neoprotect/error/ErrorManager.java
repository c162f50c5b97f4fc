/*
 * Tracks a set of active error codes, which are string resource ids, and drives a two-state
 * machine, NoError and Error, from changes to that set. add, remove and removeAll edit the list
 * and then send EverythingOk or ErrorDetected to the machine, whose entry and exit hooks call back
 * into this manager. Leaving NoError starts a repeating warning sound; entering Error notifies
 * listeners with the live list and registers a call-state listener. Returning to NoError stops the
 * sound, unregisters the call listener and notifies listeners. During a phone call the sound is
 * paused, and it resumes when the call ends if errors remain.
 */
package com.miverel.neoprotect.error;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.StringRes;

import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.model.RawSoundFiles;
import com.miverel.neoprotect.telephony.PhoneStateListenerExtended;
import com.miverel.neoprotect.telephony.TelephonyCallbackExtended;
import com.miverel.neoprotect.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorManager {
    private static final String TAG = "ErrorManager";

    /**
     * Live list of active error ids without duplicates; this same instance is handed to listeners
     * and returned by getErrors, so they see later changes.
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Guarded by its own monitor while listeners are added, removed or called.
     */
    protected final List<ErrorListener> listeners = new ArrayList<>();

    private final StateMachine stateMachine;
    private final Context context;
    private PhoneStateListenerExtended phoneStateListenerExtended;
    private TelephonyCallbackExtended telephonyCallbackExtended;
    /**
     * The timer and the player are set and cleared together, so a non-null timer means there is a
     * player to release.
     */
    private CountDownTimer warningSoundTimer;
    private MediaPlayer warningSoundPlayer;

    /**
     * Both states have a null parent, so exitAll only ever exits the current state before the next
     * one is entered.
     */
    private static class StateMachine {
        private final ErrorManager context;

        enum Event {
            EverythingOk,
            ErrorDetected
        }

        enum State {
            NoError(null) {
                @Override
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryNoError();
                }

                @Override
                void exit(StateMachine stateMachine) {
                    stateMachine.context.exitNoError();
                }

                @Override
                boolean process(StateMachine stateMachine, Event event) {
                    switch (event) {
                        case ErrorDetected:
                            stateMachine.exitAll(stateMachine.state, this);
                            stateMachine.enterState(Error);
                            return true;
                        default:
                            return false;
                    }
                }
            },
            Error(null) {
                @Override
                void entry(StateMachine stateMachine) {
                    stateMachine.context.entryError();
                }

                @Override
                void exit(StateMachine stateMachine) {
                }

                @Override
                boolean process(StateMachine stateMachine, Event event) {
                    switch (event) {
                        case EverythingOk:
                            stateMachine.exitAll(stateMachine.state, this);
                            stateMachine.enterState(NoError);
                            return true;
                        // Self-transition: entryError runs again and listeners are told again with
                        // the updated list, e.g. after a second add or a remove that leaves other
                        // errors.
                        case ErrorDetected:
                            stateMachine.exitAll(stateMachine.state, this);
                            stateMachine.enterState(Error);
                            return true;
                        default:
                            return false;
                    }
                }
            };

            State parent;

            State(State parent) {
                this.parent = parent;
            }

            void entry(StateMachine stateMachine) {
            }

            void exit(StateMachine stateMachine) {
            }

            abstract boolean process(StateMachine stateMachine, Event event);
        }

        private State state;

        /* Constructor */
        public StateMachine(ErrorManager context) {
            this.context = context;
            // The initial state is set without running its entry hook, so no onNoError is sent at
            // construction.
            state = State.NoError;
        }

        private void everythingOk() {
            state.process(this, Event.EverythingOk);
        }

        private void errorDetected() {
            state.process(this, Event.ErrorDetected);
        }

        State getState() {
            return state;
        }

        private void enterState(State... enteredStates) {
            // The current state is set before the entry hooks run, so code reached from them, such
            // as onCallStateChanged via getState, already sees the new state.
            state = enteredStates[enteredStates.length - 1];
            for (State enteredState : enteredStates) {
                Log.d(TAG, "entry state " + enteredState);
                enteredState.entry(this);
            }
        }

        private void exit(State state) {
            Log.d(TAG, "exit state " + state);
            state.exit(this);
        }

        /**
         * Exits from exitedState up through its parents until exitDownTo has been exited; called
         * with the current state for both, it makes one exit call.
         */
        private void exitAll(State exitedState, State exitDownTo) {
            do {
                State currentState = exitedState;
                exit(currentState);
                if (currentState == exitDownTo) {
                    break;
                }
                exitedState = currentState.parent;
            } while (true);
        }
    }

    /* Constructeur */
    public ErrorManager(Context context) {
        this.context = context;
        stateMachine = new StateMachine(this);
    }

    public void addListener(ErrorListener errorListener) {
        synchronized (listeners) {
            listeners.add(errorListener);
        }
    }

    public void removeListener(ErrorListener errorListener) {
        synchronized (listeners) {
            listeners.remove(errorListener);
        }
    }

    public List<Integer> getErrors() {
        return errors;
    }

    public void add(@StringRes int error) {    // Ajoute l'erreur à la liste si absente
        // A new id sends ErrorDetected: from NoError this starts the sound and notifies listeners,
        // from Error it re-notifies them. A duplicate id changes nothing.
        if (!errors.contains(error)) {
            errors.add(error);
            stateMachine.errorDetected();
        }
    }

    public void remove(@StringRes int error) {         // Retire l'erreur (si existante) de la liste
        if (errors.contains(error)) {
            // Removes every copy of the id; add never stores duplicates, so this normally removes
            // one.
            for (Iterator<Integer> iter = errors.iterator(); iter.hasNext(); ) {
                int e = iter.next();
                if (error == e) {
                    iter.remove();
                }
            }
            // An empty list returns the machine to NoError; otherwise the Error self-transition
            // re-notifies listeners with the shorter list.
            if (errors.isEmpty()) {
                stateMachine.everythingOk();
            } else {
                stateMachine.errorDetected();
            }
        }
    }

    public void removeAll() {         // Retire toutes les erreurs de la liste
        // EverythingOk is sent regardless of the list's prior contents: in Error it runs
        // entryNoError, in NoError it is ignored.
        errors.clear();
        stateMachine.everythingOk();
    }

    private void entryError() {
        // Listeners are called first, under the listener lock, and the call-state listener is
        // registered after.
        synchronized (listeners) {
            for (final ErrorListener listener : listeners) {
                listener.onErrorDetected(errors);
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Re-entering Error keeps the listener already registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (telephonyCallbackExtended == null) {
                // PhoneStateListener remplacé par TelephonyCallback à partir de l'API 31
                telephonyCallbackExtended = new TelephonyCallbackExtended(this::onCallStateChanged); // On crée un listener qui gèrera les état d'appel
                // On API 31 and up the callback runs on the app's main executor.
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallbackExtended);   // On le déclare
            }
        } else if (phoneStateListenerExtended == null) {
            phoneStateListenerExtended = new PhoneStateListenerExtended(this::onCallStateChanged);    // On crée un listener qui gèrera les état d'appel
            telephonyManager.listen(phoneStateListenerExtended, PhoneStateListener.LISTEN_CALL_STATE);   // On le déclare
        }
    }

    private void entryNoError() {
        // Stops and frees the warning sound if it is playing.
        if (warningSoundTimer != null) {
            warningSoundTimer.cancel();
            warningSoundTimer = null;
            warningSoundPlayer.release();
            warningSoundPlayer = null;
        }

        // On enlève le listener d'appels téléphoniques, qui n'est utilisé qu'après la détection d'une erreur
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (telephonyCallbackExtended != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallbackExtended);
                telephonyCallbackExtended = null;
            }
        }
        // Checked regardless of API level, so any registered PhoneStateListener is stopped.
        if (phoneStateListenerExtended != null) {
            telephonyManager.listen(phoneStateListenerExtended, PhoneStateListener.LISTEN_NONE);
            phoneStateListenerExtended = null;
        }

        synchronized (listeners) {
            for (final ErrorListener listener : listeners) {
                listener.onNoError();
            }
        }
    }

    private void exitNoError() {
        // A warning-sound setting of 0 or less turns the sound off; a positive value selects a raw
        // sound through RawSoundFiles.
        if (context != null && NeoProtectParameters.getInstance().getWarningSound() > 0) {
            MediaPlayer mediaPlayer = warningSoundPlayer = MediaPlayer.create(context, RawSoundFiles.get(NeoProtectParameters.getInstance().getWarningSound()));
            mediaPlayer.setLooping(false);
            // With Long.MAX_VALUE as duration the timer in practice never finishes; each 3000 ms
            // tick restarts the non-looping clip, giving one beep every three seconds.
            warningSoundTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
                public void onTick(long millisUntilFinished) {
                    mediaPlayer.start();
                }

                public void onFinish() {
                }
            }.start();
        }
    }

    private void onCallStateChanged(int state) {
        // Only IDLE and OFFHOOK are acted on; other states, such as ringing, leave the sound as it
        // is.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "idle");
                // A la fin de l'appel téléphonique, on regardera si l'état est toujours en alarme. Et si c'est le cas, on relance le beeper !
                if (NeoProtectParameters.getInstance().getWarningSound() > 0 && stateMachine.getState() == StateMachine.State.Error && warningSoundTimer == null) {
                    MediaPlayer mediaPlayer = warningSoundPlayer = MediaPlayer.create(context, RawSoundFiles.get(NeoProtectParameters.getInstance().getWarningSound()));
                    mediaPlayer.setLooping(false);
                    warningSoundTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
                        public void onTick(long millisUntilFinished) {
                            mediaPlayer.start();
                        }

                        public void onFinish() {
                        }
                    }.start();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "offhook");
                // Sur lancement d'un appel téléphonique on cannule le beeper
                if (warningSoundTimer != null) {
                    warningSoundTimer.cancel();
                    warningSoundTimer = null;
                    warningSoundPlayer.release();
                    warningSoundPlayer = null;
                }
                break;
            default:
                break;
        }
    }
}
