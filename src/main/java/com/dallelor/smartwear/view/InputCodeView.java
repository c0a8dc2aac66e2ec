/*
 * An EditText for a six-character code that reports every text change to one listener:
 * inputCodeComplete when the text reaches exactly CODE_LENGTH, inputCodeInput otherwise, including
 * deletions and an emptied field.
 */
package com.dallelor.smartwear.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field for a 6-character verification code; tells its listener of each edit and of a full code.
 */
public class InputCodeView extends EditText {
    public static final int CODE_LENGTH = 6;
    private OnCodeCompleteListener listener;

    public InputCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The length filter cuts input at six characters, so the complete callback cannot be
        // skipped by overshooting, and extra typed or pasted characters are dropped.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before a listener is set are not reported later.
                if (listener == null) return;
                if (s.length() == CODE_LENGTH) listener.inputCodeComplete(s.toString());
                else listener.inputCodeInput(s.toString());
            }
        });
    }

    public void setOnCodeCompleteListener(OnCodeCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnCodeCompleteListener {
        void inputCodeComplete(String verificationCode);

        void inputCodeInput(String verificationCode);
    }
}
