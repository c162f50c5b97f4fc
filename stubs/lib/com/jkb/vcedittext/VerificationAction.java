/*
 * A small stand-in for the VerificationCodeEditText library (com.jkb.vcedittext), written from the
 * app's calls.
 */
package com.jkb.vcedittext;

public interface VerificationAction {

    interface OnVerificationCodeChangedListener {
        /**
         * Each change of the text, with TextWatcher.onTextChanged's arguments.
         */
        void onVerCodeChanged(CharSequence s, int start, int before, int count);

        /**
         * The text has as many characters as the code has figures.
         */
        void onInputCompleted(CharSequence s);
    }
}
