/*
 * Lets the user browse local storage in a list and pick items to hand to an upload callback.
 * onCreateView builds the views and the adapter, then lists the start folder on the first
 * creation, or reopens currentFile when started is already set so a recreated view keeps its
 * place. Each later navigation goes through openPath, which clears the selection, has the adapter
 * list the folder, stores the folder it returns in currentFile and rebuilds the path bar from
 * that. allowShare and setStartFilePath are read only in onCreateView, so they must be set before
 * the view is created.
 */
package com.britedor.baseapplet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.britedor.baseapplet.adapters.RvFtpLocalAdapter;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment of the local file manager: the storage roots and their folders in RvFtpLocalAdapter,
 * a path bar, pull to refresh, and (with an OnUploadListener) upload of the selected items.
 * "/" stands for the list of storage roots.
 */
public class FTP extends Fragment {
    private static final String TAG = "FTP";
    /**
     * Pseudo-folder that the fragment treats as the list of storage roots; it is recognised with
     * equals, both here and in the path bar.
     */
    private static final File ROOTS = new File("/");
    /**
     * Set after the first listing, so a later onCreateView reopens currentFile instead of the
     * start folder.
     */
    public boolean started;
    /**
     * Called by upload() once for each selected path.
     */
    public OnUploadListener onUploadListener;
    /**
     * The folder on show, or ROOTS for the list of roots; the path bar, the refresh and
     * checkBackPressed all read it.
     */
    public File currentFile;
    public FloatingActionButton fabUpload;
    public SwipeRefreshLayout swipeRefreshLayout;
    private Activity activity;
    private boolean allowShare;
    private File startFile;
    private OnCloseListener onCloseListener;
    private RvFtpLocalAdapter rvFtpLocalAdapter;
    private LinearLayout llPath;
    private HorizontalScrollView hsvPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An activity set through setActivity before the view is created takes precedence;
        // otherwise the host activity is used.
        if (activity == null)
            activity = getActivity();
        View view = inflater.inflate(R.layout.ftp, container, false);
        // The background follows the darkTheme flag in the appSettings preferences and is light
        // when the flag is unset.
        boolean darkTheme = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false);
        view.setBackgroundColor(ContextCompat.getColor(activity, darkTheme ? R.color.Black : R.color.White));
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        fabUpload = view.findViewById(R.id.fabUpload);
        llPath = view.findViewById(R.id.llPath);
        hsvPath = view.findViewById(R.id.hsvPath);
        // Starts hidden, and nothing in this class shows it again.
        fabUpload.hide();

        rvFtpLocalAdapter = new RvFtpLocalAdapter(activity, allowShare);
        rvFtpLocalAdapter.setFtp(this);
        RecyclerView rvFtp = view.findViewById(R.id.rvFtp);
        rvFtp.setLayoutManager(new LinearLayoutManager(activity));
        rvFtp.setAdapter(rvFtpLocalAdapter);

        view.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is left entirely to the listener; without one the button does nothing.
                if (onCloseListener != null)
                    onCloseListener.onClose();
            }
        });
        fabUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh lists the folder on show again but keeps the selection and the path bar
                // as they are, unlike openPath, and it stops the spinner at once.
                BALog.WriteToLog("[" + TAG + "] onRefresh - " + currentFile);
                rvFtpLocalAdapter.listPath(currentFile);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // On a recreated view the fragment returns to currentFile rather than to the start folder.
        if (started) {
            openPath(currentFile);
        } else {
            // A start folder with nothing to list falls back to the storage roots, as startListing does
            File[] files = startFile != null ? startFile.listFiles() : null;
            currentFile = files != null && files.length > 0 ? startFile : ROOTS;
            // startListing gets startFile as given, even null; currentFile was set just above so
            // that addPathItem can build the bar from it, e.g. a null startFile gives a null files
            // array, so the bar shows only "/".
            rvFtpLocalAdapter.startListing(startFile);
            addPathItem();
            started = true;
        }
        return view;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void allowShare(boolean allow) {
        allowShare = allow;
    }

    public void setStartFilePath(File file) {
        startFile = file;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnUploadListener(OnUploadListener listener) {
        onUploadListener = listener;
    }

    /**
     * Goes up one folder: from a storage root to the list of roots. False when the roots are
     * already shown, so the caller closes the file manager.
     */
    public boolean checkBackPressed() {
        if (currentFile == null || currentFile.equals(ROOTS))
            return false;
        File parent = currentFile.getParentFile();
        // A storage root, or a file with no parent, goes back to ROOTS instead of its real parent;
        // any other folder goes one level up, e.g. a subfolder of a root goes to that root, and
        // the root then goes to ROOTS.
        openPath(parent == null || UtilsJava.getStorage(activity).contains(currentFile) ? ROOTS : parent);
        return true;
    }

    /**
     * Hands the path of each selected item to the OnUploadListener, then clears the selection.
     */
    public void upload() {
        // getSelected gives adapter positions, and each one is resolved to its File through
        // getItem.
        for (int position : rvFtpLocalAdapter.getSelected()) {
            String path = rvFtpLocalAdapter.getItem(position).getPath();
            BALog.WriteToLog("[" + TAG + "] upload - " + path);
            onUploadListener.onUpload(path);
        }
        // The selection is cleared only after every callback has run.
        rvFtpLocalAdapter.clearSelection();
    }

    /**
     * Rebuilds the path bar for currentFile: "/" (the storage roots), then each folder from the
     * storage root down; a tap on an item lists that folder.
     */
    public void addPathItem() {
        List<File> roots = UtilsJava.getStorage(activity);
        List<File> chain = new ArrayList<>();
        // Walks up from currentFile, putting each folder at the front, and stops after a storage
        // root or at ROOTS, so the chain never goes above a root; e.g. with root R and currentFile
        // R/a/b the chain is [R, R/a, R/a/b], and then ROOTS is put before R.
        for (File f = currentFile; f != null && !f.equals(ROOTS); f = roots.contains(f) ? null : f.getParentFile())
            chain.add(0, f);
        chain.add(0, ROOTS);

        llPath.removeAllViews();
        for (final File f : chain) {
            TextView tvItem = new TextView(activity);
            // ROOTS shows "/" alone; a root shows its storageName and any other folder its name,
            // and both of those are followed by " /".
            tvItem.setText(f.equals(ROOTS) ? "/" : (roots.contains(f) ? storageName(activity, roots.indexOf(f)) : f.getName()) + " /");
            tvItem.setPadding(16, 24, 16, 24);
            // The folder on show is drawn in MainColor and the rest are gray.
            tvItem.setTextColor(ContextCompat.getColor(activity, f.equals(currentFile) ? R.color.MainColor : R.color.Gray));
            tvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPath(f);
                }
            });
            llPath.addView(tvItem);
        }
        // Posted so that the scroll runs after the new items are laid out, which keeps the deepest
        // folder in view.
        hsvPath.post(new Runnable() {
            @Override
            public void run() {
                hsvPath.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /** The name the file manager gives the storage root of this index in UtilsJava.getStorage. */
    public static String storageName(Activity activity, int index) {
        // Index 0 is local, 1 is internal storage, 2 is the SD card, and from 3 on the SD card
        // text gets a number: index 3 gives " 1" and index 4 gives " 2"; FtpProcessor reuses these
        // names as drive names.
        return index == 0 ? activity.getString(R.string.local) : index == 1 ? activity.getString(R.string.internal_storage)
                : activity.getString(R.string.sd_card) + (index > 2 ? " " + (index - 2) : "");
    }

    private void openPath(File file) {
        // Cleared first, because the selected positions refer to the old listing.
        rvFtpLocalAdapter.clearSelection();
        // currentFile takes the adapter's return value rather than the argument, so the path bar
        // shows what the adapter actually listed.
        currentFile = rvFtpLocalAdapter.listPath(file);
        addPathItem();
    }
}
