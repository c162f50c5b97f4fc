package com.miverel.neoprotect.api;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.util.Encryption;
import com.miverel.neoprotect.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp authenticator that reacts to an authentication challenge by refreshing the bearer token
 * against each registration server in turn.
 */
public class AccessTokenAuthenticator implements Authenticator {
    private static final String TAG = AccessTokenAuthenticator.class.getSimpleName();

    private static AccessTokenAuthenticator accessTokenAuthenticator;

    /**
     * Lazy singleton. HttpServer attaches this same instance to every client it builds.
     */
    public static AccessTokenAuthenticator getInstance() {
        if (accessTokenAuthenticator == null) {
            accessTokenAuthenticator = new AccessTokenAuthenticator();
        }

        return accessTokenAuthenticator;
    }

    private AccessTokenAuthenticator() {
    }

    /**
     * Returning null tells OkHttp to give up, and the caller then receives the unauthorized
     * response unchanged.
     */
    @Override
    public Request authenticate(@NonNull Route route, @NonNull Response response) {
        // Authentication is requested by HTTP server

        Log.d(TAG, "Authentication is requested");
        // Only requests that carried the "Auth" bearer header are retried. Any other request gets
        // null.
        if (!isRequestWithAccessToken(response)) {
            return null; // Return null if the request doesn’t require authentication.
        }

        String accessTokenFromRequest = getAccessTokenFromRequest(response.request());

        // Sync states in case of multithread calls
        synchronized (this) {
            // The stored token is read inside the lock, so a thread that waited here sees the
            // token saved by the refresh that ran ahead of it.
            String accessTokenFromPreferences = Preferences.getAccessToken(App.getContext());
            // Check if the access token of the client has been refreshed while the current client thread was in wait state at synchronized.
            if (!accessTokenFromRequest.equals(accessTokenFromPreferences)) {
                Log.d(TAG, "Access token is refreshed in another thread");
                return requestWithNewJwtToken(response.request(), accessTokenFromPreferences);
            }

            Log.d(TAG, "Refreshing of access token"); // Obtaining new access token from server
            return refreshAccessToken(response);
        }
    }

    private boolean isRequestWithAccessToken(@NonNull Response response) {
        // The header name is "Auth", and the scheme must be lowercase "bearer".
        String header = response.request().header("Auth");

        return header != null && header.startsWith("bearer");
    }

    private String getAccessTokenFromRequest(@NonNull Request request) {
        String authenticationHeader = request.header("Auth");

        // Only the exact prefix "bearer " with one space is stripped. Any other value is compared
        // whole.
        if (authenticationHeader != null) return authenticationHeader.replace("bearer ", "");
        else return "";
    }

    private Request requestWithNewJwtToken(@NonNull Request request, @NonNull String jwtToken) {
        return request.newBuilder().header("Auth", "bearer " + jwtToken).build();
    }

    /**
     * Servers are tried in list order. With an empty list no request is sent and null is returned.
     */
    private Request refreshAccessToken(@NonNull Response response) {
        List<HttpServerInfo> serverInfoList = NeoProtectParameters.getInstance().getRegistrationServers("https");
        for (HttpServerInfo serverInfo : serverInfoList) {
            // Refreshing a new token. Returns 1 if new token request was successful
            int refreshTokenResponseCode = requestNewAccessToken(serverInfo, Preferences.getRefreshToken(App.getContext()));

            // 1 = new token received
            if (refreshTokenResponseCode == 1) {
                // Update of new refresh and access tokens
                boolean ackNewRefreshTokenResult = ackRefreshToken(serverInfo, Preferences.getRefreshToken(App.getContext()), Preferences.getTempRefreshToken(App.getContext()));

                // Without acknowledgment the next server is tried
                if (!ackNewRefreshTokenResult) {
                    Log.d(TAG, "Ack new refresh token not acknowledged !");
                    continue;
                }
                // In case of success acknowledges the new refresh token
                Preferences.setAccessToken(App.getContext(), Preferences.getTempAccessToken(App.getContext()));
                // Tokens move from the temporary slots to the active ones only after the server
                // acknowledged them. Without an ack they stay temporary and the next server is
                // tried.
                Preferences.setRefreshToken(App.getContext(), Preferences.getTempRefreshToken(App.getContext()));
                // The temporary slots are emptied so a later 404 does not retry with a token
                // already promoted.
                Preferences.setTempAccessToken(App.getContext(), "");
                Preferences.setTempRefreshToken(App.getContext(), "");

                Log.d(TAG, "New access token saved");
                Log.d(TAG, "New refresh token saved");

                return requestWithNewJwtToken(response.request(), Preferences.getAccessToken(App.getContext()));
            }
            // -1 = refresh token not found or badly formatted on the server, the user is logged out
            else if (refreshTokenResponseCode == -1) {
                Log.d(TAG, "User is logged out");
                // A -1 clears all four tokens, logs out and stops, so the remaining servers are not tried.
                Preferences.setAccessToken(App.getContext(), "");
                Preferences.setRefreshToken(App.getContext(), "");
                Preferences.setTempAccessToken(App.getContext(), "");
                Preferences.setTempRefreshToken(App.getContext(), "");
                // The service's logout receiver stops safety and shows the login again.
                App.getContext().sendBroadcast(new Intent(PtiService.ACTION_LOGOUT).setPackage(App.getContext().getPackageName()));
                break;
            }
        }
        Log.d(TAG, "Return request null");

        // else the request appear still with the expired Token
        return null;
    }

    // refreshSuccess = 1 = new token received (200 OK); 0 = Failed; -1= unauthorized
    @SuppressWarnings("SameParameterValue")
    private int requestNewAccessToken(@NonNull HttpServerInfo serverInfo, String refreshToken) {
        // Returns 1 when new tokens were stored in the temporary slots, 0 on any other failure
        // (try the next server), and -1 when the refresh token is rejected.
        Log.d(TAG, "Refresh access token on " + serverInfo.getAddress() + ":" + serverInfo.getPort());

        // Create JSON object to send the request
        JSONObject jsonRefreshRequest = new JSONObject();
        try {
            jsonRefreshRequest.put("renew", refreshToken);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Send HTTP request
        int refreshSuccess = 0;
        try {
            Response response = post(App.getContext(), "https://" + serverInfo.getAddress() + ":" + serverInfo.getPort() + "/wso/v1/renew", jsonRefreshRequest, true);
            // No request was sent (empty access token): nothing to read, the result stays 0.
            if (response == null) return refreshSuccess;
            if (!response.isSuccessful()) {
                // A 404 means the stored refresh token is unknown to the server. That happens when
                // an earlier exchange stored new tokens but never got them acknowledged.
                if (response.code() == 404) {
                    // Success = -1 set user to disconnect mode of acquisition
                    refreshSuccess = -1;

                    Log.d(TAG, "Refresh token not found");
                    // Check if there is a new refresh failed, with temporary refresh token stored and
                    // try again with a new request to WSO server, with the temporary refresh token of previous request
                    String temporaryRefreshToken = Preferences.getTempRefreshToken(App.getContext());
                    // The temporary token is cleared before the nested call, so a second 404 finds
                    // it empty and the retry happens at most once.
                    if (!temporaryRefreshToken.isEmpty()) {
                        Log.d(TAG, "Try to refresh access token with temporary refresh token");
                        Preferences.setTempRefreshToken(App.getContext(), "");
                        Preferences.setRefreshToken(App.getContext(), temporaryRefreshToken);
                        refreshSuccess = requestNewAccessToken(serverInfo, temporaryRefreshToken);
                    }
                }
                else if (response.code() == 403) {
                    // A 403 ends in -1 the same way as a 404 with no temporary token to retry.
                    Log.d(TAG, "Bad format of refresh token");
                    refreshSuccess = -1;
                }
                else {
                    // Other error codes leave the result at 0, so the caller moves on to the next
                    // server.
                    Log.d(TAG, "Response error code=" + response.code());
                }
            }
            else {
                // Extract authentication token and refresh token from the HTTP response
                if (response.body() != null) {
                    try {
                        // The body can be read only once, so it is parsed straight into a
                        // JSONObject.
                        JSONObject jsonResponse = new JSONObject(response.body().string());

                        // A missing "auth" or "renew" key throws JSONException and the result
                        // stays 0.
                        String newAuthenticationToken = jsonResponse.getString("auth");
                        // Refresh token
                        String newRefreshToken = jsonResponse.getString("renew");

                        // Save new token and refresh
                        Preferences.setTempAccessToken(App.getContext(), newAuthenticationToken);
                        // Only the temporary slots are written here. The active tokens keep
                        // working until the ack succeeds.
                        Preferences.setTempRefreshToken(App.getContext(), newRefreshToken);

                        Log.d(TAG, "New temporary access token saved");
                        Log.d(TAG, "New temporary refresh token saved");

                        refreshSuccess = 1;
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            response.close();

        }
        catch (IOException httpRequestException) {
            // Network errors and timeouts also give 0.
            Log.d(TAG, "Cancellation, connectivity problem or timeout");
        }

        return refreshSuccess;
    }

    /**
     * Sends the old and new refresh tokens to the same path with PUT. Returns true only for a 2xx
     * response, and false on an I/O error.
     */
    private boolean ackRefreshToken(@NonNull HttpServerInfo serverInfo, String oldRefreshToken, String newRefreshToken) {
        Log.d(TAG, "Ack new refresh token on " + serverInfo.getAddress() + ":" + serverInfo.getPort());
        boolean saveRefreshResponse = false;

        // Create JSON object to send the request
        JSONObject jsonRefreshRequest = new JSONObject();
        try {
            jsonRefreshRequest.put("old", oldRefreshToken);
            jsonRefreshRequest.put("new", newRefreshToken);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Response response = put(App.getContext(), "https://" + serverInfo.getAddress() + ":" + serverInfo.getPort() + "/wso/v1/renew", jsonRefreshRequest, true);
            // No request was sent (empty access token): not acknowledged.
            if (response == null) return saveRefreshResponse;

            saveRefreshResponse = response.isSuccessful();
            Log.d(TAG, "Response code for ack = " + response.code());

            response.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return saveRefreshResponse;
    }

    private Response post(Context context, String url, JSONObject params, boolean isAlraviApi) throws IOException {
        Log.d(TAG, "HTTP request POST url=" + url);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());

        Request.Builder builder = new Request.Builder()
                .url(url);

        // Non-bearer calls send a "token" header built from the ten-minute identifier instead of
        // the access token.
        if (!isAlraviApi) {
            builder.addHeader("token", Encryption.encrypt(getIdentifier()));
        }
        else {
            // With no stored access token the request is not sent and null is returned.
            if (Preferences.getAccessToken(context).isEmpty()) {
                Log.d(TAG, "Access token is empty ! Request is aborted");
                return null;
            }
            builder.addHeader("Auth", "bearer " + Preferences.getAccessToken(context));
        }

        builder.post(requestBody);

        Request request = builder.build();

        // A new client is built per call, with the SslInterceptor and no authenticator: a 401 on
        // these renewal calls is returned as it is, instead of asking authenticate to renew again.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .addInterceptor(new SslInterceptor(context))
                .authenticator(Authenticator.NONE)
                .build();
        return okHttpClient.newCall(request).execute();
    }

    private Response put(Context context, String url, JSONObject params, boolean isAlraviApi) throws IOException {
        Log.d(TAG, "HTTP request PUT url=" + url);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());

        Request.Builder builder = new Request.Builder()
                .url(url);

        if (!isAlraviApi) {
            builder.addHeader("token", Encryption.encrypt(getIdentifier()));
        }
        else {
            if (Preferences.getAccessToken(context).isEmpty()) {
                Log.d(TAG, "Access token is empty ! Request is aborted");
                return null;
            }
            builder.addHeader("Auth", "bearer " + Preferences.getAccessToken(context));
        }

        builder.put(requestBody);

        Request request = builder.build();

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .addInterceptor(new SslInterceptor(context))
                .authenticator(Authenticator.NONE)
                .build();
        return okHttpClient.newCall(request).execute();
    }

    // Return message identifier, function of current known date
    private String getIdentifier() {
        // Get UTC date and parse string to extract 10 minutes value
        SimpleDateFormat simpleDateFormatMinute = new SimpleDateFormat("mm", Locale.getDefault());
        simpleDateFormatMinute.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the minute is needed here. It is rounded down to ten minutes below.
        int minute = Integer.parseInt(simpleDateFormatMinute.format(System.currentTimeMillis()));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd - HH", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String text = "Bienvenue chez EXAMPLECORP le " + simpleDateFormat.format(System.currentTimeMillis());
        // Integer division keeps the tens digit. For example, 14:37 UTC gives 3, and the text ends
        // in "- 1430", so the value changes every ten minutes.
        int LSB = minute / 10;

        text += LSB + "0";

        return text;
    }
}
