/*
 * Handles Firebase push token refreshes and incoming data messages. A new token is stored in
 * Preferences and, when an access token exists, posted to the primary https servers one at a time.
 * Each failed server is dropped from the list, and an empty list or a missing push token schedules
 * another attempt after the configured server fail interval. A data message is copied into a
 * JSONObject, stored in the push message database under its CorrelId, and passed to
 * PushMessageParser only after the save succeeds.
 */
package com.miverel.neoprotect.service;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.database.DatabaseResultReceiver;
import com.miverel.neoprotect.database.PushMessageDatabaseHandler;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.util.Log;
import com.miverel.neoprotect.util.PushMessageParser;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = FirebaseCloudMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        Preferences.setPushToken(this, token);

        // The token is sent only when an access token exists; otherwise it is only stored.
        // Firebase calls this on a worker thread, so the sending, and its retry timer, runs on
        // the main looper.
        if (!Preferences.getAccessToken(this).isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> sendPushToken(NeoProtectParameters.getInstance().getPrimaryServers("https")));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // Extract datas from message
        final JSONObject jsonObject = new JSONObject();
        for (String key : remoteMessage.getData().keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(remoteMessage.getData().get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException drops the whole message: nothing is saved or parsed.
                return;
            }
        }

        // Without a CorrelId, the key is the absolute value of a random long, written as decimal
        // text so that parseLong below can read it.
        String correlId = jsonObject.optString("CorrelId", String.valueOf(Math.abs(new Random().nextLong())));

        // Save push message to database
        try {
            // A CorrelId that is not a decimal long makes parseLong throw NumberFormatException,
            // which is caught below, so the message is neither saved nor parsed.
            PushMessageDatabaseHandler.create(this, Long.parseLong(correlId), jsonObject.toString(),
                    new DatabaseResultReceiver.ResultReceiverCallBack<Long>() {
                        @Override
                        public void onSuccess(Long data) {
                            Log.d(TAG, "push message with id=" + data + " saved in database");
                            // Parsing runs inside the save callback, so commands act only on
                            // messages that reached the database.
                            new PushMessageParser().parse(FirebaseCloudMessagingService.this, jsonObject);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.d(TAG, "error writing of push message to database !");
                        }
                    });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void sendPushToken(final List<HttpServerInfo> servers) {
        if (servers == null || servers.isEmpty() || Preferences.getPushToken(this).isEmpty()) {
            // retry later
            new CountDownTimer(NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000L, NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The retry asks NeoProtectParameters for the primary servers again instead of
                    // reusing the emptied list.
                    sendPushToken(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                }
            }.start();
            return;
        }

        try {
            // build server request
            HttpServerRequest.Builder builder = HttpServerRequest.getSendPushTokenBuilder(this);
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
            HttpServerRequest request = builder.build();

            // send data
            HttpServer.post(this, request, new HttpServerResponse() {
                @Override
                public void onSuccess(int code, String data) {
                    Log.d(TAG, "Sending of push token success");
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "Sending of push token failure !");
                    // retry with next server
                    servers.remove(0);
                    sendPushToken(servers);
                }

                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "Sending of push token error ! (code=" + code + " error=" + message + ")");

                    // A 503 moves on to the next server, and a 429 or 401 empties the list so the
                    // next call takes the delayed retry path. Any other code, such as 400, ends
                    // the sending with no further attempt.
                    if (code >= 500 && code < 600) {
                        // backend side error, retry with next server
                        servers.remove(0);
                        sendPushToken(servers);
                    } else if (code == 429 // Too Many Requests
                            || code == 401) { // Unauthorized
                        // give up on the current list and retry later
                        servers.clear();
                        sendPushToken(servers);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
