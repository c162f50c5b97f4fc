package com.miverel.neoprotect.activity.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miverel.neoprotect.R;

/**
 * A phone number field: the subclass layout, holding an EditText with id et_phone_number, is
 * inflated into this view. A number typed without its "+" country code is read as a number of the
 * default country.
 */
public abstract class PhoneField extends LinearLayout {

    private final EditText editText;
    private String defaultCountry;

    public PhoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, getLayoutResId(), this);
        updateLayoutAttributes();
        editText = findViewById(R.id.et_phone_number);
    }

    protected abstract void updateLayoutAttributes();

    public abstract int getLayoutResId();

    /**
     * iso2 is a region code such as "FR"; an empty one only accepts numbers starting with "+".
     */
    public void setDefaultCountry(String iso2) {
        defaultCountry = iso2;
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    /**
     * The number in E.164 format, e.g. "+33612345678", or null if it cannot be read.
     */
    public String getPhoneNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? null : PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return PhoneNumberUtil.getInstance().parse(editText.getText().toString(), defaultCountry);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
