package com.miverel.neoprotect.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.util.Encryption;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous HTTP requests
 * This IntentService calls asynchronous HTTP requests and treat the result.
 */
public class HttpServer extends IntentService {
    /**
     * These action and extra keys link the static starters to onHandleIntent, so both sides must
     * use the same constants.
     */
    private static final String ACTION_GET = "com.miverel.neoprotect.action.ACTION_GET";
    private static final String ACTION_POST = "com.miverel.neoprotect.action.ACTION_POST";
    private static final String ACTION_PUT = "com.miverel.neoprotect.action.ACTION_PUT";
    private static final String ACTION_DELETE = "com.miverel.neoprotect.action.ACTION_DELETE";
    private static final String EXTRA_REQUEST = "com.miverel.neoprotect.extra.REQUEST";
    private static final String EXTRA_RESULT_RECEIVER = "com.miverel.neoprotect.extra.RESULT_RECEIVER";
    private static final String TAG = "HttpServer";

    /**
     * IntentService needs a no-argument constructor; the name given here labels its worker thread.
     */
    public HttpServer() {
        super("HttpServer");
    }

    /**
     * Starts this service to perform action GET.
     */
    public static void get(Context context, HttpServerRequest request, HttpServerResponse response) {
        // Create a 'Receiver' that will be sent with the request.
        // It is used to receive a callback about the result
        HttpRequestResultReceiver resultReceiver = new HttpRequestResultReceiver(new Handler(Looper.getMainLooper()));
        // The receiver and its callback stay in the calling process. The service gets a parcelled
        // copy whose send() reaches this instance, and results are delivered on the main thread
        // through the Handler above.
        resultReceiver.setResultReceiverCallBack(response);

        Intent intent = new Intent(context, HttpServer.class);
        intent.setAction(ACTION_GET);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        // Returns at once; the intent waits behind earlier ones on the service's single worker
        // thread.
        context.startService(intent);
    }

    /**
     * Starts this service to perform action POST.
     */
    public static void post(Context context, HttpServerRequest request, HttpServerResponse response) {
        // Create a 'Receiver' that will be sent with the request.
        // It is used to receive a callback about the result
        HttpRequestResultReceiver resultReceiver = new HttpRequestResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.setResultReceiverCallBack(response);

        Intent intent = new Intent(context, HttpServer.class);
        intent.setAction(ACTION_POST);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);

    }

    /**
     * Starts this service to perform action PUT.
     */
    public static void put(Context context, HttpServerRequest request, HttpServerResponse response) {
        // Create a 'Receiver' that will be sent with the request.
        // It is used to receive a callback about the result
        HttpRequestResultReceiver resultReceiver = new HttpRequestResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.setResultReceiverCallBack(response);

        Intent intent = new Intent(context, HttpServer.class);
        intent.setAction(ACTION_PUT);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action DELETE.
     */
    public static void delete(Context context, HttpServerRequest request, HttpServerResponse response) {
        // Create a 'Receiver' that will be sent with the request.
        // It is used to receive a callback about the result
        HttpRequestResultReceiver resultReceiver = new HttpRequestResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.setResultReceiverCallBack(response);

        Intent intent = new Intent(context, HttpServer.class);
        intent.setAction(ACTION_DELETE);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread. enqueue() hands the network call to OkHttp and returns, so this
     * method ends before any response arrives, and requests are not serialised end to end.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The check follows onHandleIntent's contract, which allows a null intent.
        if (intent != null) {
            final String action = intent.getAction();
            HttpServerRequest request = intent.getParcelableExtra(EXTRA_REQUEST);
            ResultReceiver results = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

            if (ACTION_GET.equals(action)) {
                get(this, request.getUrl(), request.getParams(), request.isAuth(), new HttpCallback(results));
            } else if (ACTION_POST.equals(action)) {
                // POST requires params to be a JSON object string. If parsing fails, only a log
                // line is written and the response callback is never invoked.
                try {
                    JSONObject json = new JSONObject(request.getParams());
                    post(this, request.getUrl(), json, request.isAuth(), new HttpCallback(results));
                } catch (Throwable error) {
                    Log.e(TAG, "Could not parse malformed JSON: \"" + request.getParams() + "\"");
                }
            } else if (ACTION_PUT.equals(action)) {
                // PUT requests are not handled
            } else if (ACTION_DELETE.equals(action)) {
                // DELETE, like GET, puts params into the URL rather than into a body.
                delete(this, request.getUrl(), request.getParams(),  request.isAuth(), new HttpCallback(results));
            }
        }
    }

    /*
    ------------------------------------------------------------------------------------------------------------------------------------ GET ---
    */
    public void get(Context context, String server, String parameters, boolean auth, Callback callback) {
        Log.d(TAG, "HTTP request GET url=" + server + parameters);

        // Params are appended verbatim, so the uri must already end with the separator they need:
        // "/wso/v1/app/config?" plus "d=...&m=..." gives a query string, and "/wso/v1/register/"
        // plus an access code gives a path segment.
        Request.Builder builder = new Request.Builder().url(server + parameters);

        // API authentication. Add encrypted identifier or Auth token into the request headers.
        // Auth header - API authentication
        if(!auth) {
            // The identifier changes every ten minutes of UTC time, so a request built just before
            // a boundary carries the older value.
            builder.addHeader("token", Encryption.encrypt(getIdentifier()));
        }
        // Access token header
        else {
            // Access token should not be empty at this time. If so, stop here!
            if(Preferences.getAccessToken(context).isEmpty()) {
                Log.d(TAG, "Access token is empty ! Request is aborted");
                // No call is made on this path, so the caller hears of it as a failure.
                callback.onFailure(null, new IOException("Access token is empty"));
                return;
            }
            else
                builder.addHeader("Auth", "bearer " + Preferences.getAccessToken(context));
        }

        Request request = builder.build();

        // A new client is built for each request. OkHttp asks the authenticator for new
        // credentials when a response comes back 401.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new SslInterceptor(context))
                .authenticator(AccessTokenAuthenticator.getInstance())
                .build();

        // The callback's onResponse or onFailure runs on OkHttp's threads, not on this worker
        // thread.
        client.newCall(request).enqueue(callback);
    }

    /*
    ----------------------------------------------------------------------------------------------------------------------------------- POST ---
    */
    private void post(Context context, String server, JSONObject parameters, boolean auth, Callback callback) {
        Log.d(TAG, "HTTP request POST url=" + server);

        // Parse parameters
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), parameters.toString());
        // POST carries the JSON as the body, so the URL is the server string alone.
        Request.Builder builder = new Request.Builder().url(server);

        // API authentication. Add encrypted identifier or Auth token into the request headers.
        // Auth header - API authentication
        if(!auth) {
            builder.addHeader("token", Encryption.encrypt(getIdentifier()));
        }
        // Access token header
        else {
            // Access token should not be empty at this time. If so, stop here!
            if(Preferences.getAccessToken(context).isEmpty()) {
                Log.d(TAG, "Access token is empty ! Request is aborted");
                callback.onFailure(null, new IOException("Access token is empty"));
                return;
            }
            else
                builder.addHeader("Auth", "bearer " + Preferences.getAccessToken(context));
        }
        builder.post(body);

        Request request = builder.build();

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new SslInterceptor(context))
                .authenticator(AccessTokenAuthenticator.getInstance())
                .build();

        client.newCall(request).enqueue(callback);
    }

    /*
    ----------------------------------------------------------------------------------------------------------------------------- DELETE ---
    */
    private void delete(Context context, String server, String parameters, boolean auth, Callback callback) {
        Log.d(TAG, "HTTP request DELETE url=" + server + parameters);

        Request.Builder builder = new Request.Builder().url(server + parameters);

        // API authentication. Add encrypted identifier or Auth token into the request headers.
        // Auth header - API authentication
        if(!auth) {
            builder.addHeader("token", Encryption.encrypt(getIdentifier()));
        }
        // Access token header
        else {
            // Access token should not be empty at this time. If so, stop here!
            if(Preferences.getAccessToken(context).isEmpty()) {
                Log.d(TAG, "Access token is empty ! Request is aborted");
                callback.onFailure(null, new IOException("Access token is empty"));
                return;
            }
            else
                builder.addHeader("Auth", "bearer " + Preferences.getAccessToken(context));
        }
        builder.delete() ;

        Request request = builder.build();

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new SslInterceptor(context))
                .authenticator(AccessTokenAuthenticator.getInstance())
                .build();

        client.newCall(request).enqueue(callback);
    }

    //---------------------------------------------------------------------------------------------
    // API authentication methods
    //---------------------------------------------------------------------------------------------
    private String getIdentifier() {
        // Minutes are read separately so they can be truncated to tens below.
        SimpleDateFormat formatMinute = new SimpleDateFormat("mm", Locale.getDefault());
        formatMinute.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both formatters use UTC, so the result is the same in any device time zone.
        int minutes = Integer.parseInt(formatMinute.format(System.currentTimeMillis()));

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd - HH", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // At 14:37 UTC the tail is "<yyyyMMdd> - 14" + (37/10 = 3) + "0", giving "- 1430". Every
        // minute from :30 to :39 yields the same string.
        return "Bienvenue chez MIVEREL le " + format.format(System.currentTimeMillis()) + (minutes/10) + "0";
    }
}
