/*
 * Passes a positive close of its dialog on to a registered callback; any other close, or no
 * callback set, gets only the superclass handling.
 */
package com.telderen.app_organizer.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class QuestionDialogPreference extends DialogPreference {
    private Callback mCallback;

    public QuestionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (mCallback != null && positiveResult) {
            mCallback.onPositiveButtonPressed();
        }
    }

    /**
     * Holds one callback at a time, so a later call replaces the earlier one, and passing null
     * turns notification off.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onPositiveButtonPressed();
    }
}
