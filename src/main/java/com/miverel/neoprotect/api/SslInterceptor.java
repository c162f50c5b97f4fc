package com.miverel.neoprotect.api;

import android.content.Context;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Catches SSL handshake and peer verification errors, logs them and passes them on to the
 * caller.
 */
public class SslInterceptor implements Interceptor {
    private final Context context;

    public SslInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Rethrowing keeps the failure on its normal path to the enqueued Callback's onFailure. Only
     * these two SSL types are printed; other IOExceptions pass through unlogged.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
