/*
 * Signs a user in with a code sent by SMS. When the code field reports a complete entry, it posts
 * the code and the phone number from the "numtel" extra to the registration servers, falling back
 * to the next server on network failure or a 5xx status. A successful reply supplies access and
 * refresh tokens and a license, which are stored before settings are read from the config servers,
 * saved, and the activity finishes with RESULT_OK. The progressDialog field is shared by these
 * asynchronous stages. Each fallback shrinks the list it was given by removing its head and
 * recursing.
 */
package com.miverel.neoprotect.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jkb.vcedittext.VerificationAction;
import com.jkb.vcedittext.VerificationCodeEditText;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.util.JsonWebToken;
import com.miverel.neoprotect.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enter SMS Code Activity (when user connect with a SMS code)
 */
public class EnterSmsCodeActivity extends AppCompatActivity {
    private static final String TAG = "EnterSmsCodeActivity";

    /**
     * Assigned anew on each completed code entry and then read by the request callbacks to update
     * or dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_sms_code);

        // Get number from previous activity
        Intent intent = getIntent();
        // May be null if the extra is missing. It is both shown in the info text and sent in the
        // register request.
        final String numtel = intent.getStringExtra("numtel");

        // Unlike the licence screen, no format check is done here; a completed entry goes straight
        // to the server.
        VerificationCodeEditText smsEditText = findViewById(R.id.et_sms_code);
        smsEditText.setOnVerificationCodeChangedListener(new VerificationAction.OnVerificationCodeChangedListener() {
            @Override
            public void onVerCodeChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs each time the field reports a complete code. Every run makes a new dialog and a
            // new request chain, replacing the field's earlier reference.
            @Override
            public void onInputCompleted(CharSequence code) {
                // Show progress dialog
                progressDialog = new ProgressDialog(EnterSmsCodeActivity.this,
                        R.style.Theme_NeoProtect_Dialog);

                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.code_checking) + "...");
                progressDialog.show();

                // The https registration list is the starting point; failed servers are removed
                // from it as the chain goes on.
                registerByCodeSms(numtel, code.toString(), NeoProtectParameters.getInstance().getRegistrationServers("https"));
            }
        });

        // Clickable string (go back to previous activity)
        SpannableString ss = new SpannableString(getResources().getString(R.string.enter_code_sent_by_sms, numtel));
        // Finishes this activity so the user returns to the previous screen to correct the number.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                finish();
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The text is formatted with numtel, so its length includes the number. The span still
        // covers the trailing incorrect_number phrase: with 50 and 12 characters it runs from 38
        // to 50.
        int stringLength = getResources().getString(R.string.enter_code_sent_by_sms, numtel).length();
        ss.setSpan(clickableSpan,
                stringLength - getResources().getString(R.string.incorrect_number).length(), stringLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = findViewById(R.id.tv_info);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Register by SMS code
     *
     * @param numtel
     * @param code
     * @param serverList
     */
    private void registerByCodeSms(final String numtel, final String code, final List<HttpServerInfo> serverList) {
        // Reached once every registration server has failed over the network or returned 5xx.
        if ((serverList == null) || (serverList.isEmpty())) {
            progressDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Built from numtel and the entered code; only the first server in the list is
            // addressed on this attempt.
            HttpServerRequest.Builder requestBuilder = HttpServerRequest.getRegisterBySmsCodeBuilder(numtel, code);
            requestBuilder.address(serverList.get(0).getAddress())
                    .port(serverList.get(0).getPort());
            HttpServer.post(this, requestBuilder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    Log.d(TAG,"Register by code SMS failure !");
                    // Drops the unreachable server and retries with the rest of the list.
                    serverList.remove(0);
                    registerByCodeSms(numtel, code, serverList);
                }

                @Override
                public void onSuccess(int statusCode, String result) {
                    Log.d(TAG,"Register by code SMS success");

                    try {
                        // Get access and refresh token
                        JSONObject jsonAuth = new JSONObject(result);
                        // A missing "auth" or "renew" key throws JSONException and ends in the
                        // login_failed branch below.
                        String accessToken = jsonAuth.getString("auth");
                        String refreshToken = jsonAuth.getString("renew");
                        // Get license
                        String license = JsonWebToken.getLicense(accessToken);
                        // Store them
                        Preferences.setAccessToken(EnterSmsCodeActivity.this, accessToken);
                        // Stored before the config stage, so a later settings failure does not
                        // undo the sign-in data.
                        Preferences.setRefreshToken(EnterSmsCodeActivity.this, refreshToken);
                        Preferences.setLicense(EnterSmsCodeActivity.this, license);
                        Log.d(TAG,"New access token received");
                        Log.d(TAG,"New refresh token received");

                        if (progressDialog != null) {
                            progressDialog.setMessage(getResources().getString(R.string.settings_reading) + "...");
                        }

                        // Update settings
                        getConfig(NeoProtectParameters.getInstance().getConfigServers("https"));
                    } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                        // Parse, decode or null errors end the attempt without trying another
                        // server.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EnterSmsCodeActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(int statusCode, String result) {
                    Log.d(TAG,"Register by code SMS error ! (code=" + statusCode + " error=" + result + ")");
                    // 404 reuses the licence screen's unknown_or_mismatched_license message, and
                    // 423 means the license is already in use. Both stop without retrying.
                    if (statusCode == 404) {
                        progressDialog.dismiss();
                        Toast.makeText(EnterSmsCodeActivity.this, getResources().getString(R.string.unknown_or_mismatched_license), Toast.LENGTH_LONG).show();
                    } else if (statusCode == 423) {
                        progressDialog.dismiss();
                        Toast.makeText(EnterSmsCodeActivity.this, getResources().getString(R.string.license_already_used), Toast.LENGTH_LONG).show();
                    } else if (statusCode >= 500 && statusCode < 600) {
                        // Only a 5xx status moves on to the next server. For example, with [A, B]
                        // a 502 from A sends the request to B.
                        serverList.remove(0);
                        registerByCodeSms(numtel, code, serverList);
                    } else {
                        // Other statuses, such as 400, end the attempt with login_failed.
                        progressDialog.dismiss();
                        Toast.makeText(EnterSmsCodeActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Only logged; the dialog keeps showing and no request goes out.
            e.printStackTrace();
        }
    }

    /**
     * Read NeoProtect settings parameters
     *
     */
    private void getConfig(List<HttpServerInfo> serverList) {
        // Every config server has failed, or a status other than 5xx cleared the list. Tokens and
        // license stored earlier stay in place.
        if ((serverList == null) || (serverList.isEmpty())) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, getResources().getString(R.string.failed_update_settings), Toast.LENGTH_LONG).show();
            return;
        }

        // The config request takes no credentials here; only the address and port of the list's
        // head are set.
        HttpServerRequest.Builder requestBuilder = HttpServerRequest.getConfigBuilder();
        requestBuilder.address(serverList.get(0).getAddress())
                .port(serverList.get(0).getPort());
        HttpServer.get(this, requestBuilder.build(), new HttpServerResponse() {
            @Override
            public void onFailure() {
                Log.d(TAG,"Reading of config failure !");
                // Moves on to the next config server after a network failure.
                serverList.remove(0);
                getConfig(serverList);
            }

            @Override
            public void onSuccess(int statusCode, String result) {
                Log.d(TAG,"Reading of config success");

                // Dismissed before parsing, so an invalid body leaves the user on this screen with
                // only a toast.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    // Store new settings
                    JSONObject jsonSettings = new JSONObject(result);
                    // Re-serialising the parsed object keeps anything that is not a JSON object
                    // from reaching save.
                    String settings = jsonSettings.toString();
                    if (!TextUtils.isEmpty(settings)) {
                        // Saving and RESULT_OK happen only on this path; every other outcome
                        // leaves the activity open.
                        NeoProtectParameters.getInstance().save(EnterSmsCodeActivity.this, settings);
                        // Send RESULT_OK back to the calling activity
                        setResult(Activity.RESULT_OK, null);
                        EnterSmsCodeActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The stored tokens and license stay in place when the settings body is
                    // rejected.
                    Toast.makeText(EnterSmsCodeActivity.this, getResources().getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int statusCode, String result) {
                Log.d(TAG,"Reading of config error ! (code=" + statusCode + " error=" + result + ")");
                // 5xx tries the next server. Any other status, such as 401 or 429, clears the list,
                // so the empty-list branch ends the attempt without trying the remaining servers.
                if (statusCode >= 500 && statusCode < 600) {
                    serverList.remove(0);
                    getConfig(serverList);
                } else {
                    serverList.clear();
                    getConfig(serverList);
                }
            }
        });
    }
}
