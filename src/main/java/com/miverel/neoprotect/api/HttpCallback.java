/*
 * Turns an OkHttp asynchronous callback into ResultReceiver messages. A failed call sends
 * RESULT_FAILURE with no data. A response sends RESULT_OK for a success status or RESULT_ERROR
 * otherwise, with the status code and body text in a Bundle that HttpRequestResultReceiver
 * unpacks.
 */
package com.miverel.neoprotect.api;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpCallback implements Callback {
    private static final String TAG = HttpCallback.class.getSimpleName();

    /**
     * May be null; then results are only logged.
     */
    private final ResultReceiver resultReceiver;

    public HttpCallback(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "HTTP request error: " + e);
        if (resultReceiver != null) {
            resultReceiver.send(HttpRequestResultReceiver.RESULT_FAILURE, null);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        Bundle resultData = new Bundle();

        String url = String.valueOf(response.request().url());
        String method = response.request().method();
        // isSuccessful holds for codes 200 to 299. For example, 204 gives RESULT_OK and 404 gives
        // RESULT_ERROR.
        int resultCode = response.isSuccessful() ? HttpRequestResultReceiver.RESULT_OK : HttpRequestResultReceiver.RESULT_ERROR;
        resultData.putInt(HttpRequestResultReceiver.PARAM_CODE, response.code());

        if (response.body() != null) {
            try {
                // If reading the body fails, PARAM_BODY is left out and the result is a failure.
                String body = response.body().string();
                // Stored with putSerializable, so the receiver must read it back with
                // getSerializable and cast it to String.
                resultData.putSerializable(HttpRequestResultReceiver.PARAM_BODY, body);
            }
            catch (IOException ioe) {
                resultCode = HttpRequestResultReceiver.RESULT_FAILURE;
            }
        }

        // The status code stays readable after close, which the log line below relies on.
        response.close(); //invoked after use to free up resources

        // The logged body is null when there was no body or reading it failed.
        Log.d(TAG, "Response for HTTP request " + method + " url=" + url + " [code: " + response.code() + ", body: " + resultData.getString(HttpRequestResultReceiver.PARAM_BODY) + "]");

        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }
}
