package com.miverel.neoprotect.api;

/**
 * An interface to receive a callback on our {@link HttpServer} states using API
 */
public interface HttpServerResponse {
    /**
     * Callbacks run on the main thread when requests start through HttpServer's static methods.
     */
    void onSuccess(int resultCode, String body);
    void onError(int errorCode, String message);
    void onFailure();
}
