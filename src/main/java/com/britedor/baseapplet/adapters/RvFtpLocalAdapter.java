/*
 * Shows the entries of one local folder, or the list of storage roots, as rows in a RecyclerView,
 * and lets the user open, share or pick them for upload. currentList holds the shown Files and
 * selectedPos holds the chosen row positions; binding, clicks and the FTP screen all read them,
 * the screen through getSelected and getSelectedName. Tapping a folder row goes through openFolder
 * and listPath, which replace currentList and rebind, and the folder is then stored as the FTP
 * object's currentFile and added to its path bar. setFtp must be called before the first bind,
 * since binding and every click read fields of that FTP object.
 */
package com.britedor.baseapplet.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.baseapplet.FTP;
import com.britedor.baseapplet.R;
import com.britedor.utils.BALog;
import com.britedor.utils.UtilsJava;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RvFtpLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final boolean allowShare;
    /**
     * Rows shown, in order; startListing and listPath replace it wholesale and never edit it in
     * place.
     */
    private List<File> currentList;
    /**
     * Positions into currentList, not Files, so they only mean something while the same list is
     * shown; startListing and listPath do not clear them.
     */
    private List<Integer> selectedPos;
    private FTP ftp;
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder inflates the same layout for
     * both.
     */
    private static final int FOLDER = 0;
    private static final int FILE = 1;

    public RvFtpLocalAdapter(Activity activity, boolean allowShare) {
        this.activity   = activity;
        this.allowShare = allowShare;
        currentList     = new ArrayList<>();
        selectedPos     = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_ftp_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Files and folders share one layout; this branch fills the byte size, a type icon and the
        // share button, while the folder branch fills an item count and a folder icon.
        if (currentList.get(position).isFile()) {
            final File file = getItem(position);
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.tvName.setText(file.getName().trim());
            viewHolder.tvSize.setText(UtilsJava.readableFileSize(file.length()));
            viewHolder.ivIcon.setImageDrawable(getFileDrawable(file));
            viewHolder.ibDownloadUpload.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upload));
            // The upload button is hidden when the FTP screen has no upload listener, which is
            // also the case where handleClick wires no long-click selection.
            if (ftp.onUploadListener == null) {
                viewHolder.ibDownloadUpload.setVisibility(View.GONE);
            }
            if (allowShare) {
                viewHolder.ibShare.setVisibility(View.VISIBLE);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
            // Formats the mtime in the local zone, DST included, as the device shows its time.
            viewHolder.tvModified.setText(sdf.format(new Date(file.lastModified())));

            // Theme is applied after the content so its colour filter overrides the icon tint and
            // selected rows get their highlight.
            setTheme(viewHolder, position);
            handleClick(viewHolder, position);
        } else {
            final File file = getItem(position);
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.tvName.setText(file.getName().trim());

            // When there are several storage roots, a folder that is itself one of them gets a
            // label by its index in that list instead of its directory name: 0 local, 1 internal
            // storage, 2 SD card, and higher indexes a numbered SD card, so index 4 shows as SD
            // card 2.
            List<File> storage = UtilsJava.getStorage(activity);
            if (storage.size() > 1) {
                for (int x = 0; x < storage.size(); x++) {
                    if (file.equals(storage.get(x))) {
                        if (x == 0) {
                            viewHolder.tvName.setText(activity.getString(R.string.local));
                        } else if (x == 1) {
                            viewHolder.tvName.setText(activity.getString(R.string.internal_storage));
                        } else if (x == 2) {
                            viewHolder.tvName.setText(activity.getString(R.string.sd_card));
                        } else {
                            viewHolder.tvName.setText(activity.getString(R.string.sd_card) + " " + (x - 2));
                        }
                    }
                }
            }
            // listFiles gives null for a folder that cannot be read, which shows as 0 items.
            viewHolder.tvSize.setText((file.listFiles() != null ? file.listFiles().length : "0") + " " + activity.getString(R.string.item));
            viewHolder.ivIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_folder));
            viewHolder.ivIcon.getDrawable().setTint(ContextCompat.getColor(activity, R.color.DarkGray));
            viewHolder.ibDownloadUpload.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_upload));
            if (ftp.onUploadListener == null) {
                viewHolder.ibDownloadUpload.setVisibility(View.GONE);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
            viewHolder.tvModified.setText(sdf.format(new Date(file.lastModified())));

            setTheme(viewHolder, position);
            handleClick(viewHolder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a plain file, including a path that does not exist, counts as a
        // folder.
        if (currentList.get(position).isFile()) {
            return FILE;
        } else {
            return FOLDER;
        }
    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }

    /**
     * Also supplies the swipe refresh, upload button, current folder and path bar that the click
     * handlers drive.
     */
    public void setFtp(FTP ftp) {
        this.ftp = ftp;
    }

    /**
     * Listeners capture the bound position, so they act on whatever File sits at that index in
     * currentList when tapped.
     */
    private void handleClick(final ViewHolder viewHolder, final int position) {
        viewHolder.ibDownloadUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BALog.WriteToLog("[RvFtpLocalAdapter] - ibDownloadUpload - click - file - Position: " + position);
                // Clearing first leaves exactly this row selected when ftp.upload() runs.
                clearSelection();
                toggleSelection(position);
                ftp.upload();
            }
        });

        viewHolder.ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(position);
            }
        });

        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BALog.WriteToLog("[RvFtpLocalAdapter] - rootLayout - click - file - Position: " + position);
                // While any row is selected, a tap only clears the selection and opens nothing.
                if (!getSelected().isEmpty()) {
                    clearSelection();
                } else if (!ftp.swipeRefreshLayout.isRefreshing()) {
                    if (isFolder(position)) {
                        // Open folder only if its contents can be listed
                        if (currentList.get(position).listFiles() != null) {
                            // The indicator is shown and swiping disabled around the listing;
                            // openFolder returns the folder it listed, which becomes the FTP
                            // screen's current folder before the path bar is updated.
                            ftp.swipeRefreshLayout.setRefreshing(true);
                            ftp.swipeRefreshLayout.setEnabled(false);
                            ftp.currentFile = openFolder(position);
                            ftp.addPathItem();
                            ftp.swipeRefreshLayout.setRefreshing(false);
                            ftp.swipeRefreshLayout.setEnabled(true);
                        }
                    } else {
                        BALog.WriteToLog("[RvFtpLocalAdapter] - rootLayout - click - file - open");
                        openFile(position);
                    }
                } else {
                    BALog.WriteToLog("[RvFtpLocalAdapter] - rootLayout - click - file - is refreshing");
                }
            }
        });

        // Long-press selection is registered only when uploads are possible.
        if (ftp.onUploadListener != null) {
            viewHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    BALog.WriteToLog("[RvFtpLocalAdapter] - rootLayout - long click - file - Position: " + position);
                    toggleSelection(position);
                    return true;
                }
            });
        }
    }

    public File getItem(int position) {
        return currentList.get(position);
    }

    public List<Integer> getSelected() {
        return selectedPos;
    }

    /**
     * Name of the first selected row; needs at least one selection, otherwise get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getSelectedName() {
        return currentList.get(selectedPos.get(0)).getName();
    }

    /**
     * Adds the position if absent, removes it if present, then shows the upload button while
     * anything is selected and hides it otherwise.
     */
    public void toggleSelection(int position) {
        notifyItemChanged(position);
        if (selectedPos.contains(position)) {
            // The Integer cast makes remove match by value; with a plain int, List.remove would
            // drop the element at that index instead.
            selectedPos.remove((Integer) position);
        } else {
            selectedPos.add(position);
        }
        if (selectedPos.size() == 0) {
            ftp.fabUpload.hide();
        } else {
            ftp.fabUpload.show();
        }
        notifyItemChanged(position);
    }

    /**
     * Empties the selection, hides the upload button and rebinds every row so no highlight
     * remains.
     */
    public void clearSelection() {
        selectedPos.clear();
        if (selectedPos.size() == 0) {
            ftp.fabUpload.hide();
        } else {
            ftp.fabUpload.show();
        }
        notifyDataSetChanged();
    }

    /**
     * A null, unreadable or empty folder falls back to the storage roots; otherwise entries are
     * shown in the order listFiles returns them, not sorted as in listPath.
     */
    public void startListing(File file) {
        if (file == null || file.listFiles() == null || file.listFiles().length <= 0) {
            currentList = UtilsJava.getStorage(activity);
        } else {
            currentList = Arrays.asList(file.listFiles());
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the storage roots for "/" and otherwise the folder's entries, folders first and then
     * files, each group ordered by name ignoring case: "b.txt", "Docs", "a.txt" becomes "Docs",
     * "a.txt", "b.txt". Returns its argument so the caller can store it as the current folder. The
     * folder must be listable; the row click checks listFiles before calling through openFolder.
     */
    public File listPath(File file) {
        if (file.getPath().equals("/")) {
            currentList = UtilsJava.getStorage(activity);
        } else {
            currentList = new ArrayList<>(Arrays.asList(file.listFiles()));
            Collections.sort(currentList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isFile() && o2.isFile()) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    } else if (!o1.isFile() && !o2.isFile()) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    } else if (o1.isFile()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
        }
        notifyDataSetChanged();
        return file;
    }

    /**
     * Same test as getItemViewType: anything not a plain file.
     */
    public boolean isFolder(int position) {
        return !currentList.get(position).isFile();
    }

    public File openFolder(int position) {
        return listPath(currentList.get(position));
    }

    /**
     * Opens the file in another app through a content URI from the FileProvider registered under
     * the package name plus ".provider", so the receiving app gets access through the grant flags
     * rather than a raw file path.
     */
    public void openFile(int position) {
        BALog.WriteToLog("[RvFtpLocalAdapter] - openFile");
        File file = getItem(position);
        try {
            Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".provider", file);
            // The type comes from the extension via MimeTypeMap; for an unknown extension it is
            // null and the intent carries no type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            BALog.WriteToLog("[RvFtpLocalAdapter] - openFile - Activity not found - File: " + file.getPath());
            UtilsJava.showSnackbar(activity, this.activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.no_application_open_file), Snackbar.LENGTH_LONG, R.color.Red);
        } catch(Exception exc) {
            BALog.WriteToLog("[RvFtpLocalAdapter] - openFile - Exception: " + exc.getLocalizedMessage());
            UtilsJava.showSnackbar(activity, this.activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.error_performing_action), Snackbar.LENGTH_LONG, R.color.Red);
        }
    }

    public void shareFile(int position) {
        BALog.WriteToLog("[RvFtpLocalAdapter] - shareFile");
        File file = getItem(position);
        try {
            Uri fileUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".provider", file);
            ShareCompat.IntentBuilder.from(this.activity)
                    .setStream(fileUri)
                    .setType("*/*")
                    .startChooser();
        } catch (Exception exc) {
            BALog.WriteToLog("[RvFtpLocalAdapter] - shareFile - Exception: " + exc.getLocalizedMessage());
            UtilsJava.showSnackbar(activity, this.activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.error_performing_action), Snackbar.LENGTH_LONG, R.color.Red);
        }
    }

    /**
     * Picks a row icon for a file. An APK shows the icon of the app inside it. Other types show
     * the icon of the first app that views them when one to four apps match. Anything else,
     * including a name with no dot or a null file, gets the grey document icon.
     */
    private Drawable getFileDrawable(File file) {
        if (file != null) {
            if (file.getName().contains(".")) {
                // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives
                // "jpg".
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                if (extension.equals("apk")) {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // Pointing the source paths at the archive lets the package manager load
                        // the icon resource from the uninstalled APK.
                        applicationInfo.sourceDir = file.getPath();
                        applicationInfo.publicSourceDir = file.getPath();
                        return pm.getDrawable(applicationInfo.packageName, applicationInfo.icon, applicationInfo);
                    }
                } else {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType(mimeType);
                    PackageManager pm = activity.getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // With five or more matching apps no single app's icon is used, and the
                    // generic icon is shown.
                    if (activities.size() > 0 && activities.size() < 5) {
                        return activities.get(0).loadIcon(pm);
                    }
                }
                Drawable ddrawable = ContextCompat.getDrawable(activity, R.drawable.ic_document);
                ddrawable.setTint(ContextCompat.getColor(activity, R.color.DarkGray));
                return ddrawable;
            } else {
                Drawable ddrawable = ContextCompat.getDrawable(activity, R.drawable.ic_document);
                ddrawable.setTint(ContextCompat.getColor(activity, R.color.DarkGray));
                return ddrawable;
            }
        } else {
            Drawable ddrawable = ContextCompat.getDrawable(activity, R.drawable.ic_document);
            ddrawable.setTint(ContextCompat.getColor(activity, R.color.DarkGray));
            return ddrawable;
        }
    }

    /**
     * Reads the "darkTheme" flag from the "appSettings" preferences on every bind, so a change
     * shows on the next rebind. Text and icon tint follow the theme, while a selected row's
     * background uses the main colour in either theme.
     */
    private void setTheme(ViewHolder viewHolder, int position) {
        SharedPreferences pref = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        if (pref.getBoolean("darkTheme", false)) {
            viewHolder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.White));
            viewHolder.tvSize.setTextColor(ContextCompat.getColor(activity, R.color.White));
            viewHolder.tvModified.setTextColor(ContextCompat.getColor(activity, R.color.White));
            viewHolder.ivIcon.setColorFilter(ContextCompat.getColor(activity, R.color.White));
        } else {
            viewHolder.tvName.setTextColor(ContextCompat.getColor(activity, R.color.DarkGray));
            viewHolder.tvSize.setTextColor(ContextCompat.getColor(activity, R.color.Gray));
            viewHolder.tvModified.setTextColor(ContextCompat.getColor(activity, R.color.Gray));
            viewHolder.ivIcon.setColorFilter(ContextCompat.getColor(activity, R.color.Gray));
        }
        if (selectedPos.contains(position)) {
            viewHolder.rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.MainColor));
        } else if (pref.getBoolean("darkTheme", false)) {
            viewHolder.rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.Black));
        } else {
            viewHolder.rootLayout.setBackgroundColor(ContextCompat.getColor(activity,R.color.White));
        }
    }

    /**
     * Holds the row's views for both view types; the share button is only made visible in
     * onBindViewHolder when sharing is allowed.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout rootLayout;
        private ImageView ivIcon;
        private TextView tvName;
        private TextView tvSize;
        private TextView tvModified;
        private ImageButton ibDownloadUpload;
        private ImageButton ibShare;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootLayout         = itemView.findViewById(R.id.rootLayout);
            this.ivIcon             = itemView.findViewById(R.id.ivIcon);
            this.tvName             = itemView.findViewById(R.id.tvName);
            this.tvSize             = itemView.findViewById(R.id.tvSize);
            this.tvModified         = itemView.findViewById(R.id.tvModified);
            this.ibDownloadUpload   = itemView.findViewById(R.id.ibDownloadUpload);
            this.ibShare            = itemView.findViewById(R.id.ibShare);
        }
    }
}
