/*
 * Gates touch handling with a public flag: code sets touchEnabled to lock the switch while its
 * state can still change programmatically.
 */
package com.rallevel.zuanke8.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * A switch whose touches can be turned off: while touchEnabled is false a touch is taken without
 * toggling it. setChecked still works.
 */
public class SwitchButton extends Switch {
    public boolean touchEnabled = true;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the whole gesture, so neither the switch nor its parent reacts
        // to it.
        if (!touchEnabled) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
