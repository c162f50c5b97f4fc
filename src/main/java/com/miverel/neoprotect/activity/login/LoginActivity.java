/*
 * Collects a phone number, checks it, then asks the registration servers which registration method
 * applies and sends the user to licence entry or SMS code entry. login() shows the shared progress
 * dialog and starts getRegistrationMethod, which may hand over to requestSmsCode. Both methods
 * send their request to the first server in the list. On a network failure or a 5xx status they
 * remove that server and call themselves again, until a server answers or the list runs out. Child
 * screens are opened through activityLauncher, and an OK result from any of them closes this
 * activity with OK as well.
 */
package com.miverel.neoprotect.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.login.phonefield.PhoneInputLayout;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private ProgressDialog progressDialog;
    private PhoneInputLayout phoneInputLayout;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the androidx result API requires. Any result other than RESULT_OK leaves the user on
     * this screen to try again.
     */
    private final ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK, null);
                    // Close the activity
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_login);

        // Get reference to views
        phoneInputLayout = findViewById(R.id.et_phone);

        if (phoneInputLayout != null) {
            // Two-letter country code of the current configuration locale, for example "FR" for a
            // French locale; it is passed to the phone field as its default country.
            String defCountry = getResources().getConfiguration().locale.getCountry();
            phoneInputLayout.setDefaultCountry(defCountry);
            phoneInputLayout.setHint(R.string.phone_number);
        }

        Button buttonNext = findViewById(R.id.btn_next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(v -> login());
        }
    }

    /**
     * Returns false and shows an error under the field when the number is invalid. Otherwise it
     * clears any earlier error so that a corrected number no longer shows the old message.
     */
    private boolean validate() {
        boolean valid = true;

        if (!phoneInputLayout.isValid()) {
            phoneInputLayout.setError(getString(R.string.invalid_phone_number));
            valid = false;
        }
        else {
            phoneInputLayout.setError(null);
        }

        return valid;
    }

    private void login() {
        if (!validate()) { return; }

        // A new dialog is created on each login attempt and stays up until one of the final
        // branches below dismisses it. The number is sent with "+" replaced by "00", so "+331234"
        // becomes "00331234".
        progressDialog = new ProgressDialog(this, R.style.Theme_NeoProtect_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.number_checking) + "...");
        progressDialog.show();

        // Read registration method
        this.getRegistrationMethod(phoneInputLayout.getPhoneNumber().replace("+","00"),
                NeoProtectParameters.getInstance().getRegistrationServers("https"));
    }

    /**
     * Tries servers.get(0) and drops that entry when it fails to answer or returns 5xx, then
     * recurses on the shorter list. With three servers where the first two time out, two entries
     * are removed and the third server gets the request. A null or empty list ends the attempt
     * with the connection message.
     */
    private void getRegistrationMethod(final String phoneNumber, final List<HttpServerInfo> servers) {
        if ((servers != null) && (!servers.isEmpty())) {
            // Build request
            HttpServerRequest.Builder builder = HttpServerRequest.getRegistrationMethodBuilder(phoneNumber);
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());

            HttpServer.get(LoginActivity.this, builder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    // No HTTP response at all is treated like a dead server, so the next one is
                    // tried.
                    Log.d(TAG, "Reading of registration method failure !");
                    // Call this function again with other server
                    servers.remove(0);
                    getRegistrationMethod(phoneNumber, servers);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    Log.d(TAG, "Reading of registration method success");
                    // Dismissed before parsing; the "sms" branch shows it again with a new message
                    // while the code is requested.
                    progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String method = jsonObject.getString("method");
                        // "license" opens licence entry with the number in "numtel", and "sms"
                        // moves on to requestSmsCode. Any other value takes no further action.
                        if (method.equals("license")) {
                            // Open Enter License Activity
                            Intent intent = new Intent(LoginActivity.this, EnterLicenceActivity.class);
                            intent.putExtra("numtel", phoneNumber);
                            activityLauncher.launch(intent);
                        }
                        else if (method.equals("sms")) {
                            progressDialog.setMessage(getResources().getString(R.string.sms_code_generation) + "...");
                            progressDialog.show();
                            // Fetches the server list again rather than reusing servers, which may
                            // already be shorter after earlier failures.
                            requestSmsCode(phoneNumber, NeoProtectParameters.getInstance().getRegistrationServers("https"));
                        }
                    }
                    catch (JSONException | NullPointerException e) {
                        // getString throws JSONException when the body is not JSON or has no
                        // "method" key; the NullPointerException branch covers a null body.
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(int statusCode, String response) {
                    Log.d(TAG, "Reading of registration method error ! (code="+statusCode+" error="+response+")");

                    // 404 means the number is unknown, and 409 leads to licence entry in the same
                    // way as the "license" method. A 5xx status moves to the next server, and
                    // every other status ends with the login failure message.
                    if (statusCode == 404) {
                        // Phone number is unknown
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.unknown_phone_number), Toast.LENGTH_LONG).show();
                    }
                    else if (statusCode == 409) {
                        progressDialog.dismiss();
                        // Open Enter License Activity
                        Intent intent = new Intent(LoginActivity.this, EnterLicenceActivity.class);
                        intent.putExtra("numtel", phoneNumber);
                        activityLauncher.launch(intent);
                    }
                    else if ((statusCode >= 500) && (statusCode < 600)) {
                        // Server error
                        // Call this function again with other server
                        servers.remove(0);
                        getRegistrationMethod(phoneNumber, servers);
                    }
                    else {
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same failover scheme as getRegistrationMethod, but sends a POST that asks the server to send
     * an SMS code to the number.
     */
    private void requestSmsCode(final String phoneNumber, final List<HttpServerInfo> servers) {
        if ((servers != null) && (!servers.isEmpty())) {
            // The JSONException caught below can only come from building or sending the request;
            // it is printed and nothing else happens.
            try {
                // Build request
                HttpServerRequest.Builder builder = HttpServerRequest.getRequestSmsCodeBuilder(phoneNumber);
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());

                HttpServer.post(LoginActivity.this, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Request SMS code failure !");
                        // Call this function again with other server
                        servers.remove(0);
                        requestSmsCode(phoneNumber, servers);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        Log.d(TAG, "Request SMS code success");
                        progressDialog.dismiss();

                        // A JSON body with method "license" leads to licence entry. A body that is
                        // not JSON or has no "method" key is taken to mean the code was sent, and
                        // opens SMS code entry.
                        try {
                            // A "license" method in the response redirects to license entry
                            JSONObject jsonObject = new JSONObject(response);
                            String method = jsonObject.getString("method");

                            if (method.equals("license")) {
                                // Open Enter License Activity
                                Intent intent = new Intent(LoginActivity.this, EnterLicenceActivity.class);
                                intent.putExtra("numtel", phoneNumber);
                                activityLauncher.launch(intent);
                            }
                        }
                        catch (JSONException | NullPointerException e) {
                            // Open Enter SMS Code Activity
                            Intent intent = new Intent(LoginActivity.this, EnterSmsCodeActivity.class);
                            intent.putExtra("numtel", phoneNumber);
                            activityLauncher.launch(intent);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String response) {
                        Log.d(TAG, "Request SMS code error ! (code=" + statusCode + " error=" + response + ")");

                        // 404 means the number is unknown, and a 5xx status tries the next server.
                        // Any other status shows the raw response body to the user.
                        if (statusCode == 404) {
                            // Phone number is unknown
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.unknown_phone_number), Toast.LENGTH_LONG).show();
                        }
                        else if ((statusCode >= 500) && (statusCode < 600)) {
                            // Server error
                            // Call this function again with other server
                            servers.remove(0);
                            requestSmsCode(phoneNumber, servers);
                        }
                        else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
        }
    }
}
