package com.britedor.baseapplet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
    @Rule public SessionHarness session = new SessionHarness();

    @Test
    public void run() throws Exception {
        StandIn.configure("reset");
        session.launch();
        show();
        for (String line : Files.readAllLines(Path.of(System.getProperty("steps", "steps/example.steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("\n> " + line);
            String[] words = line.split("\\s+");
            step(words[0], Arrays.copyOfRange(words, 1, words.length), line.substring(words[0].length()).trim());
            session.waitFor(300);
            show();
        }
    }

    private void step(String name, String[] words, String rest) throws Exception {
        switch (name) {
            case "server": System.out.println(StandIn.configure(words)); break;
            case "type": ((EditText) view(words[0])).setText(rest.substring(words[0].length()).trim()); break;
            case "click": view(words[0]).performClick(); break;
            case "menu": menu(id(words[0])); break;
            case "dialog": session.dialog(words[0].equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : words[0].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL); break;
            case "back": back(); break;
            case "grant": session.grant(Arrays.stream(words).map(p -> p.contains(".") ? p : "android.permission." + p).toArray(String[]::new)); break;
            case "wait": session.waitFor(Long.parseLong(words[0])); break;
            case "shot": shot(words[0]); break;
            case "tech": System.out.println(Gateway.command(words)); break;
            default: throw new IllegalArgumentException("unknown step '" + name
                    + "' (server, type, click, menu, dialog, back, grant, wait, shot, tech)");
        }
    }

    /** A view of the dialog on screen, else of the activity on screen. */
    private View view(String name) {
        int id = id(name);
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        view = view != null ? view : session.top().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return view;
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** The activity on screen, its visible texts, the dialog on top, overlay windows and a pending permission request. */
    private void show() {
        Activity top = session.top();
        if (top == null) {
            System.out.println("screen: (the app is closed)");
            return;
        }
        System.out.println("screen: " + top.getClass().getSimpleName());
        texts(top.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(top.getWindowManager())).getViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams params && params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("overlay: " + window.getClass().getSimpleName() + " at " + params.x + "," + params.y);
                texts(window, "  ");
            }
        }
        var request = shadowOf(top).getLastRequestedPermission();
        if (request != null && top.checkSelfPermission(request.requestedPermissions[0]) != 0) {
            System.out.println("permission request: " + String.join(", ", request.requestedPermissions));
        }
    }

    private static void texts(View root, String indent) {
        for (TextView text : SessionHarness.texts(root)) {
            String id = text.getId() != View.NO_ID ? text.getResources().getResourceEntryName(text.getId()) : text.getClass().getSimpleName();
            if (text.getText().length() > 0) System.out.println(indent + id + ": " + text.getText());
            else if (text.getHint() != null) System.out.println(indent + id + ": [" + text.getHint() + "]");
        }
    }
}
