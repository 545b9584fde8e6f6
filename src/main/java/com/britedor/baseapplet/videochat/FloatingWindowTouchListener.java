/*
 * Moves an overlay that was added through WindowManager. ACTION_DOWN records the window's
 * LayoutParams position and the finger's screen position. Each ACTION_MOVE sets the position to
 * that start plus the finger's offset and applies it with updateViewLayout. The listener writes
 * into the caller's LayoutParams object, so the position it sets stays in those params between
 * drags.
 */
package com.britedor.baseapplet.videochat;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Drags the floating video window: the window follows the finger from where it was touched.
 */
public class FloatingWindowTouchListener implements View.OnTouchListener {
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;
    private int initialX;
    private int initialY;
    private float touchX;
    private float touchY;

    public FloatingWindowTouchListener(WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        this.windowManager = windowManager;
        this.view = view;
        this.params = params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = params.x;
                initialY = params.y;
                // Raw screen coordinates are used because coordinates relative to the view would
                // shift as the window moves under the finger.
                touchX = e.getRawX();
                touchY = e.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (e.getRawX() - touchX);
                // x counts from the right edge when the window sits at the right (END gravity).
                boolean fromRight = (Gravity.getAbsoluteGravity(params.gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
                // Example: with END gravity, a start x of 100 and the finger moving 30 px right,
                // dx is 30 and x becomes 70, which moves the window right.
                params.x = fromRight ? initialX - dx : initialX + dx;
                params.y = initialY + (int) (e.getRawY() - touchY);
                windowManager.updateViewLayout(view, params);
                return true;
            default:
                return false;
        }
    }
}
