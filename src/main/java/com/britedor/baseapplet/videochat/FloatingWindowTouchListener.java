package com.britedor.baseapplet.videochat;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindowTouchListener implements View.OnTouchListener {
    public FloatingWindowTouchListener(WindowManager windowManager, View view, WindowManager.LayoutParams params) { }
    public boolean onTouch(View v, MotionEvent e) { return false; }
}
