/*
 * Reports an outcome as a string, either a response or an error.
 */
package com.miverel.neoprotect.network;

public interface ResponseCallback {
    void onResponseSuccessful(String response);
    void onResponseError(String error);
}
