package com.telderen.app_organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box with a third, intermediate state, drawn as a faded check. toggle() goes from
 * INTERMEDIATE to CHECKED, from CHECKED to UNCHECKED, and from UNCHECKED back to INTERMEDIATE when
 * that state is enabled, else to CHECKED.
 */
public class ThreeStateCheckBox extends CheckBox {

    public enum State {
        CHECKED,
        UNCHECKED,
        INTERMEDIATE
    }

    private State mState = State.UNCHECKED;

    private boolean mIntermediateStateEnabled;

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        switch (getState()) {
            case INTERMEDIATE:
                setState(State.CHECKED);
                break;
            case CHECKED:
                setState(State.UNCHECKED);
                break;
            default:
                setState(mIntermediateStateEnabled ? State.INTERMEDIATE : State.CHECKED);
        }
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        setChecked(state != State.UNCHECKED);
        setAlpha(state == State.INTERMEDIATE ? 0.4f : 1f);
    }

    public void setIntermediateStateEnabled(boolean enabled) {
        mIntermediateStateEnabled = enabled;
    }
}
