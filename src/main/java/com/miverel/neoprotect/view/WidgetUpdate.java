/*
 * Card widget that downloads the configuration when pressed and stores it through
 * NeoProtectParameters. getConfig asks the first HTTPS config server; its callbacks shrink the
 * list and call getConfig again, so servers are tried in order. Success, invalid data and final
 * failure are each reported with a short toast.
 */
package com.miverel.neoprotect.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUpdate extends Widget {
    private static final String TAG = "WidgetUpdate";

    /**
     * Constructor
     *
     * @param context
     */
    public WidgetUpdate(Context context) {
        setTitle(context.getResources().getString(R.string.update));
        setText("Cliquer pour màj config");
        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        setImage(ContextCompat.getDrawable(context, R.drawable.ic_baseline_cloud_download_24));
        setTextRightImage("");
        setSuspendAfterClick(1000);

        setOnClickListener(() -> {
            // Updating the settings from server
            getConfig(context, NeoProtectParameters.getInstance().getConfigServers("https"));
        });
    }

    /**
     * Gets the configuration from the servers
     *
     * @param context
     * @param servers
     */
    private void getConfig(Context context, List<HttpServerInfo> servers) {
        if (servers != null && !servers.isEmpty()) {
            // Only the head of the list is asked; the callbacks remove entries from this same list
            // before calling getConfig again, so the caller's list is changed.
            HttpServerRequest.Builder builder = HttpServerRequest.getConfigBuilder();
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());

            HttpServer.get(context, builder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    Log.d(TAG, "Reading of config failure !");

                    // Trying to get the config from the next server
                    servers.remove(0);
                    getConfig(context, servers);
                }

                @Override
                public void onSuccess(int code, String data) {
                    Log.d(TAG, "Reading of config success");
                    String json;

                    try {
                        // Parsing checks that the body is a JSON object before anything is saved;
                        // the stored text is JSONObject's re-serialized form, not the raw body.
                        json = new JSONObject(data).toString();

                        if (!TextUtils.isEmpty(json)) {
                            NeoProtectParameters.getInstance().save(context, json);
                            Toast.makeText(context, context.getResources().getString(R.string.settings_update_done), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e) {
                        // Invalid JSON ends the attempt with a toast, and no other server is
                        // tried.
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Log.d(TAG, "Reading of config error ! (code=" + code + " error=" + error + ")");

                    // Codes 500 to 599 try the next server, while 429 and 401 clear the list so
                    // the next call shows the failure toast. Other codes are only logged, so a
                    // 404, for example, shows the user no message.
                    if (code >= 500 && code < 600) {
                        // In case of failure, trying to get the config from the next server
                        servers.remove(0);
                        getConfig(context, servers);
                    }
                    else if (code == 429 || code == 401) {
                        servers.clear();
                        getConfig(context, servers);
                    }
                }
            });
        }
        else {
            // Reached for a null or empty list, and after every server has failed or the list was
            // cleared.
            Toast.makeText(context, context.getResources().getString(R.string.failed_update_settings), Toast.LENGTH_SHORT).show();
        }
    }
}
