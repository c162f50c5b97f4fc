/*
 * Callbacks an ErrorManager fires when its error list empties or changes.
 */
package com.miverel.neoprotect.error;

import java.util.List;

public interface ErrorListener {
    void onNoError();
    void onErrorDetected(List<Integer> errors);
}
