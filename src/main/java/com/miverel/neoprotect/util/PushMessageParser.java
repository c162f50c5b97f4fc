/*
 * Acts on a push payload and reports whether it carried anything to act on. A "command" of SYNCHRO
 * downloads the configuration from the https config servers and saves it through
 * NeoProtectParameters. Indoor and Outdoor send the matching IndoorOutdoorDetector broadcasts. The
 * download tries servers in list order, removes each one that fails, and shows a failure toast
 * once the list is empty.
 */
package com.miverel.neoprotect.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.pti.IndoorOutdoorDetector;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageParser {

    private static final String TAG = PushMessageParser.class.getSimpleName();

    public boolean parse(Context context, JSONObject jsonObject) {
        if (context != null && jsonObject != null) {
            // optString returns an empty string for a missing key, so absent fields count as
            // empty.
            final String command = jsonObject.optString("command");
            String alarm = jsonObject.optString("alarm");

            // Any non-empty command returns true, including unknown ones that trigger nothing.
            if (!command.isEmpty()) {
                if (command.equals("SYNCHRO")) {
                    getConfig(context, NeoProtectParameters.getInstance().getConfigServers("https"));
                } else if (command.equals("Indoor")) {
                    context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_PUSH_INDOOR));
                } else if (command.equals("Outdoor")) {
                    context.sendBroadcast(new Intent(IndoorOutdoorDetector.ACTION_PUSH_OUTDOOR));
                }
            } else if (alarm.isEmpty()) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private void getConfig(final Context context, final List<HttpServerInfo> servers) {
        // Reached when the first call has no servers, after every server has failed, or after a
        // 429 or 401 cleared the list; no delayed retry follows.
        if (servers == null || servers.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.failed_update_settings), Toast.LENGTH_SHORT).show();
            return;
        }

        HttpServerRequest.Builder builder = HttpServerRequest.getConfigBuilder();
        builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
        HttpServerRequest request = builder.build();

        HttpServer.get(context, request, new HttpServerResponse() {
            @Override
            public void onSuccess(int code, String data) {
                Log.d(TAG, "Reading of config success");

                try {
                    // Data that is not a JSON object throws JSONException, which shows the
                    // invalid_parameters toast and saves nothing.
                    JSONObject jsonObject = new JSONObject(data);

                    String content = jsonObject.toString();
                    if (!TextUtils.isEmpty(content)) {
                        NeoProtectParameters.getInstance().save(context, content);
                        Toast.makeText(context, context.getResources().getString(R.string.settings_update_done), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(context, context.getResources().getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Reading of config failure !");
                // retry with next server
                servers.remove(0);
                getConfig(context, servers);
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "Reading of config error ! (code=" + code + " error=" + message + ")");

                // With two servers that both return 503, the first two calls each remove one and
                // the third shows the failure toast. Codes other than 5xx, 429 and 401, such as
                // 404, end the download with no toast.
                if (code >= 500 && code < 600) {
                    // backend side error, retry with next server
                    servers.remove(0);
                    getConfig(context, servers);
                } else if (code == 429 // Too Many Requests
                        || code == 401) { // Unauthorized
                    // give up on the remaining servers
                    servers.clear();
                    getConfig(context, servers);
                }
            }
        });
    }

}
