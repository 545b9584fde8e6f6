/*
 * Shows a translucent red dot over other apps at positions sent by the remote side. RoutePacket
 * queues decoded packets from the caller's thread, and run, on its own thread, takes them one at a
 * time and turns each into a window change posted to the UI thread. The dot view and the shared
 * layout params are touched only inside those UI-thread tasks, so adds, moves and removals happen
 * in the order the packets arrived. Once cleanUpAndDie sets the flag, run stops after its current
 * poll and addOverlay no longer adds a dot.
 */
package com.britedor.baseapplet.connection.modules;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Handles the laser pointer packets 128 to 130 on its own thread: on asks for the overlay
 * permission (Applet's request 123 calls addOverlay once granted), move places the pointer at the
 * screen pixel given as two little-endian ints x and y, off removes the overlay.
 */
public class LaserPointerProcessor implements Runnable {
    private static final String TAG = "LaserPointerProcessor";
    private static final int REQUEST_OVERLAY_PERMISSION = 123;
    private final Applet applet;
    /**
     * Unbounded queue that RoutePacket fills and only run drains.
     */
    private final LinkedBlockingQueue<PacketDecoded> packets = new LinkedBlockingQueue<>();
    /**
     * One params object reused for every add and move; its x and y hold the dot's top-left corner.
     */
    private final WindowManager.LayoutParams params;
    /**
     * Non-null exactly while the dot is attached to the window manager; read and written only on
     * the UI thread.
     */
    private View pointer;
    /**
     * Volatile so run and the UI-thread tasks see the flag when it is set from another thread.
     */
    private volatile boolean die;

    public LaserPointerProcessor(BAGWTCPCom conn) {
        this.applet = conn.applet;
        int size = Utils.DpToPixels(24, applet);
        // Not focusable and not touchable, so taps reach the app underneath; NO_LIMITS lets the
        // dot extend past a screen edge instead of being pushed inward.
        params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y absolute offsets from the screen's top-left
        // corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void RoutePacket(PacketDecoded decodedPck) {
        packets.offer(decodedPck);
    }

    public void run() {
        while (!die) {
            try {
                // A timed poll instead of take, so the die flag is rechecked at least every 500 ms
                // even when no packet arrives.
                PacketDecoded pck = packets.poll(500, TimeUnit.MILLISECONDS);
                if (pck == null)
                    continue;
                switch (pck.packetType) {
                    case PacketTypes.PCK_LASER_POINTER_ON:
                        laserOn();
                        break;
                    case PacketTypes.PCK_LASER_POINTER_MOVE:
                        // Java evaluates arguments left to right, so the first int read is x;
                        // content shorter than 8 bytes throws and is logged below.
                        ByteBuffer bb = ByteBuffer.wrap(pck.content).order(ByteOrder.LITTLE_ENDIAN);
                        movePointer(bb.getInt(), bb.getInt());
                        break;
                    case PacketTypes.PCK_LASER_POINTER_OFF:
                        removeOverlay();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Logging and continuing keeps one bad packet from ending the loop.
                BALog.WriteToLog("[" + TAG + "] - run - Exception: " + e.getLocalizedMessage());
            }
        }
    }

    private void laserOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(applet)) {
            addOverlay();
        } else {
            BALog.WriteToLog("[" + TAG + "] - laserOn - asking for the overlay permission");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + applet.getPackageName()));
            // laserOn returns without adding the dot; it appears only after the settings screen
            // reports back to the activity.
            applet.runOnUiThread(() -> applet.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION));
        }
    }

    public void addOverlay() {
        applet.runOnUiThread(() -> {
            // Checked on the UI thread, so a repeated ON adds no second view, and a task still
            // queued when cleanUpAndDie runs adds nothing.
            if (pointer != null || die)
                return;
            BALog.WriteToLog("[" + TAG + "] - addOverlay");
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Alpha 200 of 255 keeps the dot slightly see-through.
            dot.setColor(Color.argb(200, 255, 0, 0));
            pointer = new View(applet);
            pointer.setBackground(dot);
            windowManager().addView(pointer, params);
        });
    }

    private void movePointer(int x, int y) {
        applet.runOnUiThread(() -> {
            // Shifts by half the size so the dot's centre sits on the given pixel: a 72 px dot
            // with x = 500 gives params.x = 464.
            params.x = x - params.width / 2;
            params.y = y - params.height / 2;
            // Params change even with no dot, so a move before the dot is added still sets where
            // it first appears.
            if (pointer != null)
                windowManager().updateViewLayout(pointer, params);
        });
    }

    private void removeOverlay() {
        applet.runOnUiThread(() -> {
            if (pointer != null) {
                BALog.WriteToLog("[" + TAG + "] - removeOverlay");
                windowManager().removeView(pointer);
                // Cleared so a later ON can add a fresh dot.
                pointer = null;
            }
        });
    }

    private WindowManager windowManager() {
        return (WindowManager) applet.getSystemService(Applet.WINDOW_SERVICE);
    }

    public void cleanUpAndDie() {
        BALog.WriteToLog("[" + TAG + "] - cleanUpAndDie");
        // Set before removeOverlay posts its task, so an addOverlay task already queued on the UI
        // thread sees the flag and adds nothing.
        die = true;
        removeOverlay();
    }
}
