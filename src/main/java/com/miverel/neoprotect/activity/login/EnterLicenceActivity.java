/*
 * Lets a user sign in with a licence number: it checks the format locally, then posts it with the
 * phone number from the "numtel" extra to the registration servers, moving on to the next server
 * after a network failure or a 5xx status. On success it stores the access token, refresh token
 * and license from the JSON reply, then fetches settings from the config servers with the same
 * fallback, saves them and finishes with RESULT_OK. The progressDialog field links the stages:
 * login creates it, the registration step changes its message, and outcomes that end the attempt
 * dismiss it. Each fallback removes the head of the list it was handed and calls itself again
 * until the list is empty.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
 * Enter Licence Activity (when user connect with its licence)
 */
public class EnterLicenceActivity extends AppCompatActivity {
    /**
     * Tag for the Log.d messages written by the request callbacks.
     */
    private static final String TAG = "EnterLicenceActivity";

    /**
     * Read by validate and again by login, which sends the text that has just been validated.
     */
    private EditText licenceText;
    /**
     * Null until the first valid click on next; the asynchronous callbacks reuse this field
     * instead of getting a dialog passed in.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_licence);

        // Get number from previous activity
        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent, and that null is passed unchanged
        // into the register request.
        String numtel = intent.getStringExtra("numtel");

        licenceText = findViewById(R.id.et_licence);

        Button nextButton = findViewById(R.id.btn_next);
        if (nextButton != null) {
            // The lambda captures numtel, so each click validates the current text and, if it
            // passes, starts a new request chain.
            nextButton.setOnClickListener(v -> login(numtel));
        }

        // Clickable string (go back to previous activity)
        SpannableString ss = new SpannableString(getResources().getString(R.string.must_enter_licence_to_identify));
        // Tapping the linked text finishes this activity, which returns to the previous screen so
        // the number can be changed.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                finish();
            }
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's link colour but drops the underline.
                ds.setUnderlineText(false);
            }
        };
        int stringLength = getResources().getString(R.string.must_enter_licence_to_identify).length();
        // The span covers the last incorrect_number.length() characters of the info text. For a
        // 60-character text and a 15-character phrase, it covers 45 to 60. This assumes the text
        // ends with that phrase and is at least as long, or the start index goes negative.
        ss.setSpan(clickableSpan,
                stringLength - getResources().getString(R.string.incorrect_number).length(), stringLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = findViewById(R.id.tv_info);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Verify input
     *
     * @return boolean
     */
    private boolean validate() {
        // With no field in the layout, validation passes and login goes on.
        if (licenceText != null) {
            String licence = licenceText.getText().toString();
            // Accepts only text of exactly 9 characters that starts with uppercase "MA".
            // "MA1234567" passes, while "MA12345" (7 characters) and "ma1234567" fail because
            // startsWith is case-sensitive.
            if (!(licence.startsWith("MA") && licence.length() == 9)) {
                licenceText.setError(getResources().getString(R.string.invalid_licence_number));
                return false;
            } else {
                // Clears an error left by an earlier failed attempt.
                licenceText.setError(null);
            }
        }
        return true;
    }

    /**
     * Log user
     *
     * @param numtel
     */
    private void login(String numtel) {
        // Returns before a dialog is made, so invalid input shows only the field error.
        if (!validate()) {
            return;
        }

        // Show progress dialog
        progressDialog = new ProgressDialog(EnterLicenceActivity.this,
                R.style.Theme_NeoProtect_Dialog);

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.licence_checking) + "...");
        progressDialog.show();

        // Starts the chain with the full list of https registration servers; later steps shrink
        // that same list.
        registerByLicense(licenceText.getText().toString(), numtel, NeoProtectParameters.getInstance().getRegistrationServers("https"));
    }

    /**
     * Register by license
     *
     * @param licence
     * @param serverList
     */
    private void registerByLicense(final String licence, final String numtel, final List<HttpServerInfo> serverList) {
        // An empty list means every registration server has been tried; this is the only exit for
        // repeated network failures and 5xx replies.
        if ((serverList == null) || (serverList.isEmpty())) {
            progressDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Each attempt uses only the first entry's address and port. Fallback works by
            // removing that entry, so the next call targets the following server.
            HttpServerRequest.Builder requestBuilder = HttpServerRequest.getRegisterByLicenseBuilder(numtel, licence);
            requestBuilder.address(serverList.get(0).getAddress())
                    .port(serverList.get(0).getPort());

            // The reply arrives asynchronously, and exactly one of the three callbacks below
            // decides the next step.
            HttpServer.post(this, requestBuilder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    Log.d(TAG,"Register by license failure !");
                    // After a network failure the current server is dropped. With [A, B], a
                    // failure on A leads to a request to B, and a failure on B then reaches the
                    // empty-list exit.
                    serverList.remove(0);
                    registerByLicense(licence, numtel, serverList);
                }

                @Override
                public void onSuccess(int statusCode, String result) {
                    Log.d(TAG,"Register by license success");
                    try {
                        // Get access and refresh token
                        JSONObject jsonAuth = new JSONObject(result);
                        // getString throws JSONException when "auth" or "renew" is missing, so a
                        // reply without either key ends in the login_failed branch.
                        String accessToken = jsonAuth.getString("auth");
                        String refreshToken = jsonAuth.getString("renew");
                        // Get license
                        String license = JsonWebToken.getLicense(accessToken);
                        // Store them
                        Preferences.setAccessToken(EnterLicenceActivity.this, accessToken);
                        // The tokens and license are stored before settings are fetched, so they
                        // remain even if the config step fails afterwards.
                        Preferences.setRefreshToken(EnterLicenceActivity.this, refreshToken);
                        Preferences.setLicense(EnterLicenceActivity.this, license);
                        Log.d(TAG,"New access token received");
                        Log.d(TAG,"New refresh token received");

                        // The same dialog stays open and only its text changes for the settings
                        // stage.
                        if (progressDialog != null) {
                            progressDialog.setMessage(getResources().getString(R.string.settings_reading) + "...");
                        }

                        // Update settings
                        getConfig(NeoProtectParameters.getInstance().getConfigServers("https"));
                    } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
                        // A bad reply body, a decode problem in the token, or a null value all end
                        // the attempt with login_failed, and no other server is tried.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EnterLicenceActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(int statusCode, String result) {
                    Log.d(TAG,"Register by license error ! (code=" + statusCode + " error=" + result + ")");
                    // 404 and 423 end the attempt on this server without trying the others,
                    // because the rejection concerns the licence itself.
                    if (statusCode == 404) {
                        progressDialog.dismiss();
                        Toast.makeText(EnterLicenceActivity.this, getResources().getString(R.string.unknown_or_mismatched_license), Toast.LENGTH_LONG).show();
                    } else if (statusCode == 423) {
                        progressDialog.dismiss();
                        Toast.makeText(EnterLicenceActivity.this, getResources().getString(R.string.license_already_used), Toast.LENGTH_LONG).show();
                    } else if (statusCode >= 500 && statusCode < 600) {
                        // A 5xx reply counts as a server fault, so the request moves to the next
                        // server. For example, 503 from A with [A, B] retries on B.
                        serverList.remove(0);
                        registerByLicense(licence, numtel, serverList);
                    } else {
                        // Any other status, such as 400 or 401, ends the attempt at once with
                        // login_failed.
                        progressDialog.dismiss();
                        Toast.makeText(EnterLicenceActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Only logged; execution continues without a request being sent.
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
            // Null check, as in the registration callbacks.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, getResources().getString(R.string.failed_update_settings), Toast.LENGTH_LONG).show();
            return;
        }

        HttpServerRequest.Builder requestBuilder = HttpServerRequest.getConfigBuilder();
        requestBuilder.address(serverList.get(0).getAddress())
                .port(serverList.get(0).getPort());
        // A GET to the current head of the config list. Retries follow the same
        // remove-head-and-recurse pattern as registration.
        HttpServer.get(this, requestBuilder.build(), new HttpServerResponse() {
            @Override
            public void onFailure() {
                Log.d(TAG,"Reading of config failure !");
                serverList.remove(0);
                getConfig(serverList);
            }

            @Override
            public void onSuccess(int statusCode, String result) {
                Log.d(TAG,"Reading of config success");

                // The dialog is dismissed before parsing, so a parse failure below shows only a
                // toast and the activity stays open.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    // Store new settings
                    JSONObject jsonSettings = new JSONObject(result);
                    // Parsing and re-serialising means only text that forms a JSON object reaches
                    // save; anything else goes to the JSONException branch.
                    String settings = jsonSettings.toString();
                    if (!TextUtils.isEmpty(settings)) {
                        NeoProtectParameters.getInstance().save(EnterLicenceActivity.this, settings);
                        // Send RESULT_OK back to the calling activity
                        setResult(Activity.RESULT_OK, null);
                        EnterLicenceActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The tokens saved earlier are kept, and the user stays on this screen.
                    Toast.makeText(EnterLicenceActivity.this, getResources().getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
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
