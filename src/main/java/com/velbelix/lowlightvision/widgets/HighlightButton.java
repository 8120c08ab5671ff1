/*
 * Image button that dims itself with a translucent white color filter while pressed or disabled.
 * It clears the filter on release or when it is enabled again.
 */
package com.velbelix.lowlightvision.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Button that is dimmed while pressed or disabled.
 */
public class HighlightButton extends AppCompatImageButton implements View.OnTouchListener {

    public HighlightButton(Context context) {
        super(context);
        this.setOnTouchListener(this);
        this.setClickable(true);
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
        this.setClickable(true);
        this.setFocusable(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the button is disabled, any touch event reapplies the dim filter, so the release
        // branch never clears it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || !isEnabled()) {
            setColorFilter(Color.argb(155, 255, 255, 255));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setColorFilter(Color.argb(0, 255, 255, 255));
        }
        // Returning false leaves the event unconsumed, so the normal press and click handling
        // still runs.
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Alpha 0 removes the tint; alpha 155 of 255 gives the dimmed look.
            setColorFilter(Color.argb(0, 255, 255, 255));
        } else {
            setColorFilter(Color.argb(155, 255, 255, 255));
        }
    }
}
