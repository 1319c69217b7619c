/*
 * A Dialog the user moves by dragging its window. At ACTION_DOWN the handler records the finger
 * and window positions. Each ACTION_MOVE past the touch slop shifts the window by the finger's
 * total offset. ACTION_UP then calls onPositionChanged or onTap, which subclasses override.
 * setBounds must be called first: the bounds start at 0, and every clamped position then becomes
 * 0.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog window the user drags within the bounds set by setBounds. A touch that ends without
 * moving past the touch slop is a tap. Touches that a child view consumes, such as a button
 * click, never reach it.
 */
public class DraggableDialog extends Dialog {
    /**
     * Distance in pixels a finger must travel before a touch counts as a drag, already scaled for
     * the display density.
     */
    private final int touchSlop;
    private int boundWidth;
    private int boundHeight;
    /**
     * Raw screen position of the finger at ACTION_DOWN; each move is measured from here, not from
     * the previous event.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Window x and y offsets at ACTION_DOWN, to which the finger's total offset is added.
     */
    private int downX;
    private int downY;
    /**
     * Set once the slop is passed and kept until the next ACTION_DOWN, so a finger that returns
     * near its start still counts as a drag.
     */
    private boolean moved;

    public DraggableDialog(Activity activity, int style) {
        super(activity, style);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setBounds(int width, int height) {
        boundWidth = width;
        boundHeight = height;
    }

    /**
     * Called once a drag ends, with the window's new position.
     */
    public void onPositionChanged(int x, int y) {
    }

    public void onTap() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Window window = getWindow();
        // Without a window there is nothing to move, so the event gets Dialog's default handling.
        if (window == null) return super.onTouchEvent(event);
        WindowManager.LayoutParams attributes = window.getAttributes();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = attributes.x;
                downY = attributes.y;
                moved = false;
                // Returning true claims the gesture, so the following MOVE and UP events come
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Example: with a 16 px slop, a move of (10, 10) has length about 14.1 and is
                // ignored, while (12, 12), about 17.0, starts the drag.
                if (!moved && Math.hypot(dx, dy) < touchSlop) return true;
                moved = true;
                View decor = window.getDecorView();
                // Example: with bound 1080 and a 300 px wide window, downX 700 plus dx 200 gives
                // min(900, 780), so x becomes 780.
                attributes.x = clamp(downX + (int) dx, boundWidth - decor.getWidth());
                attributes.y = clamp(downY + (int) dy, boundHeight - decor.getHeight());
                // The changed x and y take effect only once written back with setAttributes.
                window.setAttributes(attributes);
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    onPositionChanged(attributes.x, attributes.y);
                } else {
                    onTap();
                }
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, go to Dialog and call neither hook.
                return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps the value in [0, max]; when max is negative because the window is larger than the
     * bounds, the result is 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
