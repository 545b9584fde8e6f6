package com.britedor.baseapplet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway;
import standin.StandIn;

/**
 * The start (README): runs the app with both stand-ins, driven by the step file given as
 * -Dsteps=FILE (one step a line, # comments), and prints what the screen shows after each step.
 * The technician prints each packet it receives as it comes. Not a test: surefire's patterns
 * leave it out of `mvn verify`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /** A step's view: viewId, "shown text", or viewId "shown text" (the view with this id beside the text, as in a list's row); then the step's values. */
    private static final Pattern TARGET = Pattern.compile("(\\w+)?\\s*(?:\"([^\"]*)\")?\\s*(.*)");

    @Rule public SessionHarness session = new SessionHarness();
    /** The loudest sample the app played to the speaker since the last step; -1: nothing. */
    private final AtomicInteger speaker = new AtomicInteger(-1);
    private boolean played;
    private String clipboard;

    @Test
    public void run() throws Exception {
        StandIn.configure("reset");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) speaker.accumulateAndGet(Math.abs((short) (data[i] & 0xff | data[i + 1] << 8)), Math::max);
        });
        session.launch();
        show();
        device();
        for (String line : Files.readAllLines(Path.of(System.getProperty("steps", "steps/example.steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("\n> " + line);
            String[] words = line.split("\\s+");
            step(words[0], Arrays.copyOfRange(words, 1, words.length), line.substring(words[0].length()).trim());
            session.waitFor(300);
            show();
            device();
        }
    }

    private void step(String name, String[] words, String rest) throws Exception {
        Matcher target = TARGET.matcher(rest);
        target.matches();
        switch (name) {
            case "server": System.out.println(StandIn.configure(words)); break;
            case "type": ((EditText) view(target)).setText(target.group(3)); break;
            case "click": taking(view(target), View::isClickable).performClick(); break;
            case "longclick": taking(view(target), View::isLongClickable).performLongClick(); break;
            case "drag": drag(view(target), target.group(3).split("\\s+")); break;
            case "seek": seek((SeekBar) view(target), Integer.parseInt(target.group(3))); break;
            case "menu": menu(id(words[0])); break;
            case "dialog": session.dialog(words[0].equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : words[0].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL); break;
            case "back": back(); break;
            case "grant": session.grant(Arrays.stream(words).map(p -> p.contains(".") ? p : "android.permission." + p).toArray(String[]::new)); break;
            case "wait": session.waitFor(Long.parseLong(words[0])); break;
            case "shot": shot(words[0]); break;
            case "tech": System.out.println(Gateway.command(words)); break;
            case "home": session.home(); break;
            case "launch": session.launch(); break;
            case "close": session.close(); break;
            case "fault": session.fault(new IllegalStateException(rest.isEmpty() ? "a fault" : rest)); break;
            case "copy": clipboard().setPrimaryClip(ClipData.newPlainText("copied", rest)); break;
            case "notification": notification(Integer.parseInt(words[0]), words.length > 1 ? words[1] : null); break;
            default: throw new IllegalArgumentException("unknown step '" + name + "' (server, type, click, longclick, drag, seek,"
                    + " menu, dialog, back, grant, wait, shot, tech, home, launch, close, fault, copy, notification)");
        }
    }

    /** The step's view, in the window on top that has it: the dialog, the overlay windows, the activity. */
    private View view(Matcher target) {
        String name = target.group(1), shown = target.group(2);
        List<View> windows = new ArrayList<>();
        if (dialog() != null) windows.add(dialog().getWindow().getDecorView());
        windows.addAll(overlays());
        windows.add(session.top().getWindow().getDecorView());
        for (View window : windows) {
            View view = shown == null ? window.findViewById(id(name)) : beside(window, name, shown);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + (name != null ? name + " " : "") + (shown != null ? "\"" + shown + "\" " : "") + "on screen");
    }

    /** The shown text view with this text, or with a name the view of that id nearest around it. */
    private static View beside(View window, String name, String shown) {
        for (TextView text : SessionHarness.texts(window)) {
            if (!text.getText().toString().equals(shown)) continue;
            if (name == null) return text;
            for (ViewParent around = text.getParent(); around instanceof View; around = around.getParent()) {
                View found = ((View) around).findViewById(id(name));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view a tap (a long press) on this one reaches: the innermost, from it outwards, that takes it. */
    private static View taking(View view, Predicate<View> takes) {
        while (!takes.test(view) && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** A touch drag from the view's centre by dx, dy (pixels): down, moves, up, as the screen delivers them to its window. */
    private void drag(View view, String[] by) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        touch(view, x, y, x + Float.parseFloat(by[0]), y + Float.parseFloat(by[1]));
    }

    /** Drags the SeekBar's thumb to this value, as the user does. */
    private void seek(SeekBar bar, int value) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight(), range = bar.getMax() - bar.getMin();
        float y = at[1] + bar.getHeight() / 2f, left = at[0] + bar.getPaddingLeft();
        touch(bar, left + (float) width * (bar.getProgress() - bar.getMin()) / range, y, left + Math.round((float) width * (value - bar.getMin()) / range), y);
    }

    /**
     * The gesture's view animations (a pull's refresh spinner) run as on a device, moved on by the
     * screen's frames and ended with the view's onAnimationEnd, which Robolectric's own runner skips.
     */
    private void touch(View view, float x, float y, float toX, float toY) {
        ShadowView.setUseRealViewAnimations(true);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, x + (toX - x) * part, y + (toY - y) * part, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            session.waitFor(20);
        }
        // the screen's frames while the view animations the gesture started run, 100 at most
        for (int frame = 0; frame < 100 && views(view.getRootView()).stream().anyMatch(animated -> animated.getAnimation() != null); frame++) {
            draw(view.getRootView()).recycle();
            session.waitFor(16);
        }
        ShadowView.setUseRealViewAnimations(false);
    }

    /** The window drawn as a frame of the screen at this moment (view animations move on with it). */
    private static Bitmap draw(View root) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Taps a posted notification (its content intent), or the button with this id in its custom layout. */
    private void notification(int id, String button) throws Exception {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (posted.getId() != id) continue;
            if (button == null) posted.getNotification().contentIntent.send();
            else layout(posted.getNotification()).findViewById(id(button)).performClick();
            return;
        }
        throw new IllegalArgumentException("no notification " + id);
    }

    /** The notification's custom layout as it shows (the big one if it has one), or null. */
    private static View layout(Notification notification) {
        RemoteViews views = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
        Context context = RuntimeEnvironment.getApplication();
        return views == null ? null : views.apply(context, new FrameLayout(context));
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static ClipboardManager clipboard() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    private static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams params && params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                overlays.add(window);
        }
        return overlays;
    }

    private static int id(String name) {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no id " + name);
        }
    }

    /** As a tap on the item of the action bar's menu. */
    private void menu(int id) {
        Toolbar toolbar = session.top().findViewById(R.id.toolbar);
        if (toolbar == null || !toolbar.getMenu().performIdentifierAction(id, 0)) {
            throw new IllegalArgumentException("no menu item " + session.top().getResources().getResourceEntryName(id) + " on screen");
        }
    }

    /** Back goes to the dialog on top (a cancelable one closes), else to the activity. */
    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else session.top().onBackPressed();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void shot(String file) throws Exception {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : session.top().getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** The activity on screen, its visible texts, the dialog on top, overlay windows and a pending permission request. */
    private void show() {
        Activity top = session.top();
        if (top == null || session.away) {
            System.out.println(top == null ? "screen: (the app is closed)" : "screen: (home: the app is in the background)");
            return;
        }
        System.out.println("screen: " + top.getClass().getSimpleName());
        texts(top.getWindow().getDecorView(), "  ");
        Toolbar toolbar = top.findViewById(R.id.toolbar);
        List<String> items = new ArrayList<>();
        for (int i = 0; toolbar != null && i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            if (item.isVisible()) items.add(top.getResources().getResourceEntryName(item.getItemId()) + (item.isChecked() ? " [x]" : item.isCheckable() ? " [ ]" : ""));
        }
        if (!items.isEmpty()) System.out.println("  menu: " + String.join(", ", items));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
        for (View window : overlays()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("overlay: " + window.getClass().getSimpleName() + " at " + params.x + "," + params.y);
            texts(window, "  ");
        }
        var request = shadowOf(top).getLastRequestedPermission();
        if (request != null && top.checkSelfPermission(request.requestedPermissions[0]) != 0) {
            System.out.println("permission request: " + String.join(", ", request.requestedPermissions));
        }
    }

    /** What the device shows beside the app's screen: notifications, what the speaker played, a new clipboard text. */
    private void device() {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            for (CharSequence line : lines != null ? lines : new CharSequence[0]) System.out.println("  " + line);
            List<String> buttons = new ArrayList<>();
            for (View view : views(layout(notification))) {
                if (view.hasOnClickListeners()) buttons.add(view.getResources().getResourceEntryName(view.getId()));
            }
            if (!buttons.isEmpty()) System.out.println("  buttons: " + String.join(", ", buttons));
        }
        int peak = speaker.getAndSet(-1);
        played |= peak >= 0;
        if (played) System.out.println("speaker: " + (peak >= 0 ? "peak " + peak : "silent"));
        ClipData clip = clipboard().getPrimaryClip();
        String text = clip != null ? String.valueOf(clip.getItemAt(0).getText()) : null;
        if (!Objects.equals(text, clipboard)) System.out.println("clipboard: " + (clipboard = text));
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        if (view != null) views.add(view);
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        return views;
    }

    private static void texts(View root, String indent) {
        for (TextView text : SessionHarness.texts(root)) {
            String id = text.getId() != View.NO_ID ? text.getResources().getResourceEntryName(text.getId()) : text.getClass().getSimpleName();
            String checked = text instanceof CompoundButton button ? (button.isChecked() ? "[x] " : "[ ] ") : "";
            if (text.getText().length() > 0 || !checked.isEmpty()) System.out.println(indent + id + ": " + (checked + text.getText()).trim());
            else if (text.getHint() != null) System.out.println(indent + id + ": [" + text.getHint() + "]");
        }
    }
}
