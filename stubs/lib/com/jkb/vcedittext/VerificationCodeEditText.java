/*
 * A small stand-in for the VerificationCodeEditText library (com.jkb.vcedittext), written from the
 * app's calls: a plain EditText that reports each change of its text, and the whole code once it
 * has as many characters as its android:maxLength (6 without one).
 */
package com.jkb.vcedittext;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class VerificationCodeEditText extends AppCompatEditText {
    private static final int DEFAULT_FIGURES = 6;

    private VerificationAction.OnVerificationCodeChangedListener listener;

    public VerificationCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVerificationCodeChangedListener(VerificationAction.OnVerificationCodeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor sets the text before listener can be set.
        if (listener == null) return;
        listener.onVerCodeChanged(text, start, lengthBefore, lengthAfter);
        if (text.length() == getFigures()) listener.onInputCompleted(text);
    }

    private int getFigures() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) return ((InputFilter.LengthFilter) filter).getMax();
        }
        return DEFAULT_FIGURES;
    }
}
