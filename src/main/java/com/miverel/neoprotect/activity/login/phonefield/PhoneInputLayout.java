/*
 * Adds a hint and an error message around the phone field, both set by the caller through the
 * TextInputLayout of the phone_input_layout layout, which the PhoneField constructor inflates
 * before this constructor goes on.
 */
package com.miverel.neoprotect.activity.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.miverel.neoprotect.R;

/**
 * A PhoneField inside a Material TextInputLayout, which shows its hint and error.
 */
public class PhoneInputLayout extends PhoneField {

    private final TextInputLayout textInputLayout;

    public PhoneInputLayout(Context context) {
        this(context, null);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Looked up only after super returns, because PhoneField inflates the layout inside its
        // own constructor.
        textInputLayout = findViewById(R.id.til_phone_number);
    }

    @Override
    protected void updateLayoutAttributes() {
        // Runs from the PhoneField constructor, before textInputLayout is assigned, so it may only
        // set attributes of this view itself.
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.phone_input_layout;
    }

    public void setHint(int resId) {
        textInputLayout.setHint(getContext().getString(resId));
    }

    /**
     * A null error clears the message.
     */
    public void setError(String error) {
        textInputLayout.setError(error);
    }
}
