/*
 * A phone number field built on PhoneField, laid out as a full-width horizontal row that uses its
 * own layout resource.
 */
package com.miverel.neoprotect.activity.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miverel.neoprotect.R;

public class PhoneEditText extends PhoneField {

    public PhoneEditText(Context context) {
        // Both shorter constructors chain to the three-argument one, with null attributes and
        // style 0.
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void updateLayoutAttributes() {
        // Full width and wrapped height, children centred vertically, padding_large applied as top
        // padding only.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(0, getContext().getResources().getDimensionPixelSize(com.miverel.neoprotect.R.dimen.padding_large), 0, 0);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.phone_edit_text;
    }
}
