/*
 * Card widget that tests whether the servers can be reached. A press opens a dialog in its
 * in-progress state and posts a TEST event to the primary HTTPS event servers. sendEvent tries the
 * first server in the list; its response callbacks shrink the list and call sendEvent again, so
 * servers are tried in order until one succeeds or the list is empty. Success and final failure
 * are written into the same dialog, while other error codes leave it unchanged.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.util.Log;

import java.util.List;

import org.json.JSONException;

public class WidgetTest extends Widget {
    private static final String TAG = "WidgetTest";

    /**
     * Constructor
     *
     * @param context
     */
    public WidgetTest(Context context) {
        setTitle(context.getResources().getString(R.string.test_connection));
        setText(context.getResources().getString(R.string.simple_press_for_connection_test));
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_check_connection));
        setTextRightImage("");
        setSuspendAfterClick(1000);

        setOnClickListener(() -> {
            // A new dialog is built on each press and passed along, so the asynchronous callbacks
            // can update it.
            MaterialDialog dialog = new MaterialDialog(context);
            dialog.setTitle(context.getResources().getString(R.string.test_connection));
            dialog.setText(context.getResources().getString(R.string.test_in_progress));
            dialog.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            dialog.setImage(ContextCompat.getDrawable(context, R.drawable.ic_question_circle));
            dialog.setOnClickListener(dialog::dismiss);
            // Replaces the window's default background with a transparent one, so the window draws
            // nothing behind the dialog layout.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

            // Sending a test event
            sendEvent(context, new Event(EventType.TEST), NeoProtectParameters.getInstance().getPrimaryEventServers("https"), dialog);
        });
    }

    /**
     * Sends an event through HTTPS
     *
     * @param context
     * @param event
     * @param servers
     * @param dialog
     */
    private void sendEvent(Context context, Event event, List<HttpServerInfo> servers, MaterialDialog dialog) {
        // Trying to send the event
        if (servers != null && !servers.isEmpty()) {
            // Each attempt uses only the head of the list; the callbacks remove entries before
            // recursing, which changes the list the caller passed in.
            try {
                HttpServerRequest.Builder builder = HttpServerRequest.getSendEventBuilder(context, event);
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());

                HttpServer.post(context, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Sending of event failure !");

                        // Sending the event on the next server
                        servers.remove(0);
                        sendEvent(context, event, servers, dialog);
                    }

                    @Override
                    public void onSuccess(int code, String data) {
                        Log.d(TAG, "Sending of event success");

                        if (dialog != null) {
                            dialog.setImage(ContextCompat.getDrawable(context, R.drawable.ic_check_circle));
                            dialog.setText(context.getResources().getString(R.string.test_success));
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        Log.d(TAG, "Sending of event error ! (code=" + code + " error=" + error + ")");

                        // Codes 500 to 599 move on to the next server, while 429 and 401 empty the
                        // list so the recursive call shows the failure at once. Any other code is
                        // only logged, and the dialog keeps its in-progress text. Example: with
                        // two servers, if the first answers 503 it is removed and the second is
                        // tried.
                        if (code >= 500 && code < 600) {
                            // In case of failure, sends the event on the next server
                            servers.remove(0);
                            sendEvent(context, event, servers, dialog);
                        }
                        else if (code == 429 || code == 401) {
                            servers.clear();
                            sendEvent(context, event, servers, dialog);
                        }
                    }
                });
            }
            catch (JSONException e) {
                // A request that cannot be built counts as a failed server, and the next one is
                // tried.
                e.printStackTrace();
                servers.remove(0);
                sendEvent(context, event, servers, dialog);
            }

        }
        else {
            // Reached when the list is null, empty from the start, or emptied by failures or a
            // 429/401 answer.
            if (dialog != null) {
                dialog.setImage(ContextCompat.getDrawable(context, R.drawable.ic_error_circle));
                dialog.setText(context.getResources().getString(R.string.connection_failed));
            }
        }
    }
}
