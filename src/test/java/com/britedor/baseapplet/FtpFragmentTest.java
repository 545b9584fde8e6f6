/*
 * Exercises the local file manager. An FTP fragment is placed on a bare activity, or opened from
 * MainActivity's menu, or opened from an Applet in a session. Rows are read through
 * RvFtpLocalAdapter and compared as File lists. The row helper lays out the RecyclerView first so
 * that view holders exist before their views are clicked. The tests check folder navigation, back,
 * pull to refresh, the storage roots, the Logs folder with its open and share actions, and the
 * upload of the selected logs to the technician.
 */
package com.britedor.baseapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.britedor.baseapplet.adapters.RvFtpLocalAdapter;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.utils.BALog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: the local file manager (FTP fragment over RvFtpLocalAdapter). */
@RunWith(RobolectricTestRunner.class)
public class FtpFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SessionHarness session = new SessionHarness();

    @Test
    public void listsOpensGoesBackAndRefreshes() throws Exception {
        File root = tmp.newFolder("root");
        File sub = new File(root, "sub");
        assertTrue(sub.mkdir() && new File(sub, "inner.txt").createNewFile());
        File a = new File(root, "a.txt"), b = new File(root, "b.txt");
        long noon = 1751371200000L; // 1 July 2025 12:00 UTC, 14:00 in Berlin
        // b keeps the time it was created at, so only sub and a have their modified times
        // compared.
        assertTrue(a.createNewFile() && b.createNewFile() && sub.setLastModified(noon) && a.setLastModified(noon));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FTP ftp = new FTP();
        ftp.setActivity(activity);
        ftp.setStartFilePath(root);
        TimeZone zone = TimeZone.getDefault();
        // Reset in the finally block, so a failed assertion cannot leave Berlin as the default
        // zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // modified times show in the device's zone
        RecyclerView rv;
        try {
            // commitNow creates the fragment's view at once, so getView on the next line is not
            // null.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ftp).commitNow();
            rv = ftp.getView().findViewById(R.id.rvFtp);
            for (File f : Arrays.asList(sub, a))
                assertEquals("Tue, 01 Jul 2025 14:00:00", ((TextView) row(rv, f, R.id.tvModified)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(root, ftp.currentFile);
        // Three rows: sub, a.txt and b.txt; inner.txt lies one level down.
        assertEquals(3, rv.getAdapter().getItemCount());

        row(rv, sub).performClick();
        assertEquals(sub, ftp.currentFile);
        assertEquals(new File(sub, "inner.txt"), ((RvFtpLocalAdapter) rv.getAdapter()).getItem(0));

        // True means the fragment handled back by moving up one folder, instead of leaving the
        // screen.
        assertTrue(ftp.checkBackPressed());
        assertEquals(root, ftp.currentFile);
        // folders first, then files by name
        assertEquals(Arrays.asList(sub, a, b), items(rv));

        // pull to refresh lists the folder again
        File c = new File(root, "c.txt");
        assertTrue(c.createNewFile());
        // The listener is read from the private field and called directly, which runs the refresh
        // without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(ftp.swipeRefreshLayout)).onRefresh();
        // c.txt sorts after b.txt by name, so it is expected at the end.
        assertEquals(Arrays.asList(sub, a, b, c), items(rv));
    }

    @Test
    public void fileManagerFromTheMenuStartsAtTheStorageRootsAndBackFromThemCloses() {
        MainActivity activity = menu(R.id.fileManager);
        FTP ftp = ftp(activity);
        // Exactly the app's files folder and the shared storage are expected here, so no removable
        // volume shows in this environment.
        assertEquals(Arrays.asList(activity.getExternalFilesDir(null), Environment.getExternalStorageDirectory()), items(ftp.getView().findViewById(R.id.rvFtp)));
        // Back at the storage roots has no parent folder to go to, so it removes the fragment.
        activity.onBackPressed();
        assertNull(ftp(activity));
    }

    @Test
    public void logsFolderFromTheMenuOpensAtTheLogsFolder() {
        BALog.LogInitialInfo(RuntimeEnvironment.getApplication());
        MainActivity activity = menu(R.id.logsFolder);
        FTP ftp = ftp(activity);
        // The first entry of BALog.GetPath is the Logs folder.
        File logs = new File(BALog.GetPath()[0]);
        assertEquals(logs, ftp.currentFile);
        RecyclerView rv = ftp.getView().findViewById(R.id.rvFtp);
        assertEquals(Arrays.asList(logs.listFiles()), items(rv));
        LinearLayout path = ftp.getView().findViewById(R.id.llPath);
        // The path bar shows three text views, which are compared here joined by spaces.
        assertEquals("/ Local / Logs /", ((TextView) path.getChildAt(0)).getText() + " " + ((TextView) path.getChildAt(1)).getText()
                + " " + ((TextView) path.getChildAt(2)).getText());

        // a tap opens the log, the share button offers it to other apps
        row(rv, logs.listFiles()[0], R.id.rootLayout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through a content URI whose authority is the package name plus
        // ".provider", not through a file path.
        assertEquals(activity.getPackageName() + ".provider", open.getData().getAuthority());
        row(rv, logs.listFiles()[0], R.id.ibShare).performClick();
        // Share wraps its intent in a chooser, so the started activity is the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        ftp.getView().findViewById(R.id.ibClose).performClick();
        assertNull(ftp(activity));
    }

    /** A new MainActivity with storage access, after a tap on this item of its menu. */
    private static MainActivity menu(int item) {
        // The permission is granted before the activity is built, so the menu action finds storage
        // access already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(item);
        // Runs the work the menu click posted to the main looper, such as the fragment
        // transaction, before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static FTP ftp(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FTP) return (FTP) f;
        // Null once the fragment has been removed, which the close checks assert.
        return null;
    }

    @Test
    public void inASessionEachUploadedPathReachesTheTechnician() throws Exception {
        Applet applet = session.start();
        session.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Together with the log already in the folder, this gives the two files the test expects.
        assertTrue(new File(BALog.GetPath()[0], "second.log").createNewFile());
        shadowOf(applet).clickMenuItem(R.id.logsFolder);
        session.idle();
        RecyclerView rv = applet.ftp.getView().findViewById(R.id.rvFtp);
        List<File> logs = items(rv);
        assertEquals(2, logs.size());
        // A long click selects each row, so the upload button sends all of them.
        for (File log : logs)
            row(rv, log).performLongClick();
        applet.ftp.fabUpload.performClick();
        // Each selected file's path is expected as a hidden system information packet, in list
        // order.
        for (File log : logs)
            session.packet(PacketTypes.PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE, log.getPath());
    }

    private static List<File> items(RecyclerView rv) {
        List<File> files = new ArrayList<>();
        RvFtpLocalAdapter adapter = (RvFtpLocalAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            files.add(adapter.getItem(i));
        return files;
    }

    private static View row(RecyclerView rv, File file) {
        return row(rv, file, R.id.rootLayout);
    }

    private static View row(RecyclerView rv, File file, int id) {
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        int position = items(rv).indexOf(file);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
