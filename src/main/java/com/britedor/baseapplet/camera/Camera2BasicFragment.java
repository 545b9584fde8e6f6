package com.britedor.baseapplet.camera;

import androidx.fragment.app.Fragment;

import com.britedor.baseapplet.Applet;

public class Camera2BasicFragment extends Fragment {
    public static Camera2BasicFragment newInstance(Applet applet, String cameraId) { return new Camera2BasicFragment(); }
}
