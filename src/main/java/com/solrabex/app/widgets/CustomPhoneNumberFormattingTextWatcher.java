package com.solrabex.app.widgets;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * {@link TextWatcher} implementation to format input as it is being typed to a phone number A region
 * code will be used which is the one enforced to be the default dialling code of the current locale
 */
public class CustomPhoneNumberFormattingTextWatcher implements TextWatcher {
    /**
     * Storage container for the {@link AsYouTypeFormatter}.
     */
    private AsYouTypeFormatter mFormatter;
    /**
     * Set while the watcher itself is changing the text, so those changes are ignored
     */
    private boolean mSelfChange = false;
    /**
     * Whether formatting has been deactivated, due to better judgement that the input is not using
     * standard separators
     */
    private boolean mStopFormatting;

    /**
     * Receives the whole field text after every pass that is not skipped.
     */
    private OnPhoneChangedListener mOnPhoneChangedListener;
    /**
     * phoneRegion is the region code given to libphonenumber. Null is rejected.
     */
    public CustomPhoneNumberFormattingTextWatcher(String phoneRegion) {
        if (phoneRegion == null) {
            throw new IllegalArgumentException();
        }
        mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(phoneRegion);
    }

    public CustomPhoneNumberFormattingTextWatcher(OnPhoneChangedListener onPhoneChanged) {
        this(Locale.getDefault().getCountry());
        mOnPhoneChangedListener = onPhoneChanged;
    }

    /**
     * Check each character being removed for separators; if any is found, deactivate formatting.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mSelfChange) {
            // Query the formatter to see if it thinks the user is inputting dividers intentionally
            if (!mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }
    }

    /**
     * Check each character being added for separators to see if the user is intenionally using them,
     * in which case deactivate.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mSelfChange) {
            // Query the formatter to see if it thinks the user is inputting dividers intentionally
            if (!mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // Once stopped, formatting stays off until the field is emptied. The edit after that
        // formats again.
        if (mStopFormatting) {
            // Restart the formatting when all texts were clear.
            mStopFormatting = s.length() != 0;
            return;
        }
        if (mSelfChange) {
            // Ignore the change caused by s.replace().
            return;
        }
        String formatted = reformat(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int rememberedPos = mFormatter.getRememberedPosition();
            mSelfChange = true;
            // The whole text is replaced. mSelfChange makes the nested watcher calls caused by
            // replace and insert return early.
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // The text always starts with '+'.
            if(s.charAt(0) != '+')
                s.insert(0, "+");
            // The cursor is restored only when no '+' had to be added. Otherwise it stays where
            // replace left it.
            if (formatted.equals(s.toString())) {
                // Text was unchanged but the selection position may have.
                Selection.setSelection(s, rememberedPos);
            }
            mSelfChange = false;
        }else if(s.length() == 0){
            mSelfChange = true;
            s.insert(0, "+");
            mSelfChange = false;
        }
        if(null != mOnPhoneChangedListener)
            mOnPhoneChangedListener.onPhoneChanged(s.toString());
    }

    /**
     * Generate the formatted number by inputting all characters into the formatter and then return
     * the text it creates
     *
     * @param s inputted character sequence, complete
     * @param cursor position of cursor
     * @return formatted string
     */
    private String reformat(CharSequence s, int cursor) {
        // The index of char to the leftward of the cursor.
        int curIndex = cursor - 1;
        // Each non-separator is fed one step late, so it is known whether the cursor sits right
        // after it. For example, with "+12" and cursor 2, '1' is fed with its position remembered.
        // Returns null when the text has no non-separators.
        String formatted = null;
        mFormatter.clear();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = getFormattedNumber(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == curIndex) {
                hasCursor = true;
            }
        }
        if (lastNonSeparator != 0) {
            formatted = getFormattedNumber(lastNonSeparator, hasCursor);
        }
        return formatted;
    }

    /**
     * Retrieve number formatting in the correct cursor mode
     *
     * @param lastNonSeparator last non separator that was inputted
     * @param hasCursor whether the cursor position should be remembered at this character
     * @return formatted string
     */
    private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
        return hasCursor ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator) :
                mFormatter.inputDigit(lastNonSeparator);
    }

    /**
     * Indicates that formatting will cease on the current input, but will be restarted when the
     * user clears the text field
     */
    private void stopFormatting() {
        mStopFormatting = true;
        // Clearing lets the formatter start from scratch when formatting resumes.
        mFormatter.clear();
    }

    /**
     * Check for separators in a piece of text
     *
     * @param s input text
     * @param start position that the new characters could start
     * @param count number of characters to check
     * @return whether the input contains a separator
     */
    private boolean hasSeparator(final CharSequence s, final int start, final int count) {
        // Checks s[start, start + count). Callers pass count > 0.
        for (int i = start; i < start + count; i++) {
            char c = s.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true;
            }
        }
        return false;
    }

    public interface OnPhoneChangedListener {
        void onPhoneChanged(String phone);
    }
}
