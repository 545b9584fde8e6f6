package com.britedor.baseapplet;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class FTP extends Fragment {
    public boolean started;
    public OnUploadListener onUploadListener;
    public File currentFile;
    public FloatingActionButton fabUpload;
    public SwipeRefreshLayout swipeRefreshLayout;

    public void setActivity(Activity activity) { }
    public void allowShare(boolean allow) { }
    public void setStartFilePath(File file) { }
    public void setOnCloseListener(OnCloseListener listener) { }
    public void setOnUploadListener(OnUploadListener listener) { onUploadListener = listener; }
    public boolean checkBackPressed() { return false; }
    public void upload() { }
    public void addPathItem() { }
}
