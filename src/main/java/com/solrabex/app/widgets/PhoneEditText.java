package com.solrabex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Phone field formatted as it is typed by CustomPhoneNumberFormattingTextWatcher, which keeps a
 * leading '+'. The region of the current locale is used for both formatting and parsing.
 */
public class PhoneEditText extends EditText {

    private final String region = Locale.getDefault().getCountry();

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new CustomPhoneNumberFormattingTextWatcher(region));
    }

    public void setPhone(String phone) {
        setText(phone);
    }

    /**
     * The typed number in E.164, for example "+995555123456", or "" when libphonenumber can't
     * parse it. Whether the number is valid for its country is left to the callers.
     */
    public String validate() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(getText().toString(), region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return "";
        }
    }

    /**
     * Focuses the field with the cursor after the last character and shows the keyboard.
     */
    public void takeFocus() {
        requestFocus();
        setSelection(getText().length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
}
