/*
 * Maps the result codes sent by HttpCallback onto an HttpServerResponse listener: onSuccess,
 * onError or onFailure. With a Handler given, onReceiveResult runs on that handler's thread.
 * Results that arrive before a listener is set, or with any other code, are dropped.
 */
package com.miverel.neoprotect.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class HttpRequestResultReceiver extends ResultReceiver
{
    public static final String PARAM_CODE = "code";
    public static final String PARAM_BODY = "body";

    /**
     * These three codes must match what HttpCallback sends.
     */
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILURE = -1;

    /**
     * Null until setResultReceiverCallBack is called.
     */
    private HttpServerResponse httpServerResponse;

    public void setResultReceiverCallBack(HttpServerResponse httpServerResponseListener) {
        httpServerResponse = httpServerResponseListener;
    }

    public HttpRequestResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (httpServerResponse != null) {
            // onSuccess receives RESULT_OK itself, which is 1, not the HTTP status.
            if (resultCode == RESULT_OK)
            {
                if (resultData != null) {
                    String body = (String) resultData.getSerializable(PARAM_BODY);
                    httpServerResponse.onSuccess(resultCode, body);
                }
                else {
                    httpServerResponse.onSuccess(resultCode, null);
                }
            }
            else if (resultCode == RESULT_ERROR)
            {
                if (resultData != null) {
                    // The real HTTP status, for example 404. getInt gives 0 if PARAM_CODE is
                    // absent.
                    int code = resultData.getInt(PARAM_CODE);
                    String body = (String) resultData.getSerializable(PARAM_BODY);

                    httpServerResponse.onError(code, body);
                }
                else {
                    // Without data the error is reported with code RESULT_FAILURE, which is -1.
                    httpServerResponse.onError(RESULT_FAILURE, null);
                }
            }
            else if (resultCode == RESULT_FAILURE)
            {
                httpServerResponse.onFailure();
            }
        }
    }
}
