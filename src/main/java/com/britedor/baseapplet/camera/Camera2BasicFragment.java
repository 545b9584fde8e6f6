/*
 * Streams one camera's frames to the remote desktop image encoder while the fragment is resumed,
 * and shows only a notice on screen. onResume starts a background thread and opens the camera once
 * the permission is held. The camera opens asynchronously: stateCallback then creates a capture
 * session, and sessionCallback starts a repeating request into the ImageReader, whose frames reach
 * onImageAvailable on the background thread. onPause closes the session, the device and the reader
 * and then stops the thread, so each resume builds the whole chain again.
 */
package com.britedor.baseapplet.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.baseapplet.connection.modules.RemoteDesktopProcessor;
import com.britedor.utils.BALog;

import java.util.Collections;

/**
 * Camera monitor ("0" or "1"): opens that camera with Camera2 while the fragment is resumed and
 * hands the frames that the remote desktop flow control lets through to its image encoder.
 */
public class Camera2BasicFragment extends Fragment {
    private static final String TAG = "Camera2BasicFragment";
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 4;
    /**
     * Frames are taken at the largest size the camera offers up to this width.
     */
    private static final int MAX_FRAME_WIDTH = 640;

    private Applet applet;
    /**
     * The Camera2 id passed to newInstance.
     */
    private String cameraId;
    /**
     * Created in onResume and stopped in onPause; the camera callbacks and the frames all run on
     * this thread.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Holds up to two frames, and its surface is the only capture target.
     */
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    /**
     * applet and cameraId are plain fields rather than fragment arguments, and only this method
     * sets them.
     */
    public static Camera2BasicFragment newInstance(Applet applet, String cameraId) {
        Camera2BasicFragment fragment = new Camera2BasicFragment();
        fragment.applet = applet;
        fragment.cameraId = cameraId;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen only tells the user that the technician can see the camera; frames are never
        // drawn here.
        TextView view = new TextView(getContext());
        view.setText(R.string.tech_can_see_camera);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Without the permission, the answer to the request comes back in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(applet, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openCamera();
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onPause() {
        // The camera closes before the background thread quits, because its callbacks run on that
        // thread.
        closeCamera();
        backgroundThread.quitSafely();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Opens only when the permission was granted and the fragment is still resumed; a grant
        // that arrives after onPause waits for the next onResume, which checks the permission
        // again.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed())
            openCamera();
    }

    private void openCamera() {
        BALog.WriteToLog("[" + TAG + "] - openCamera: " + cameraId);
        try {
            CameraManager manager = (CameraManager) applet.getSystemService(Context.CAMERA_SERVICE);
            // These are the sizes the camera can deliver in YUV_420_888, the format the reader
            // uses.
            Size[] sizes = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
            Size size = sizes[0];
            // Picks the widest size not over MAX_FRAME_WIDTH, and keeps the first size only if
            // none qualifies; e.g. with widths 1920, 640 and 320 it starts at 1920, takes 640
            // because 1920 is over the limit, and keeps 640 because 320 is narrower.
            for (Size s : sizes) {
                if (s.getWidth() <= MAX_FRAME_WIDTH && (size.getWidth() > MAX_FRAME_WIDTH || s.getWidth() > size.getWidth()))
                    size = s;
            }
            // With two slots, acquireLatestImage can drop an older frame while a newer one is
            // waiting.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this::onImageAvailable, backgroundHandler);

            RemoteDesktopProcessor processor = applet.gatewayConn.remoteDesktopProcessor;
            // Both encoder flags are set before the camera opens, so the first camera frame is
            // handled as a first image.
            processor.imageEncoder.isFirstImage = true;
            processor.imageEncoder.recalculate = true;
            // Opening continues in stateCallback on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (Exception e) {
            // Any failure, such as an unknown id or a missing configuration map, is only logged,
            // and no frames will arrive.
            BALog.WriteToLog("[" + TAG + "] - openCamera - Exception: " + e.getLocalizedMessage());
        }
    }

    private void closeCamera() {
        BALog.WriteToLog("[" + TAG + "] - closeCamera");
        // Each object is closed in reverse order of creation and then nulled, so a second call
        // does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Frames that flow control holds back are dropped; the camera keeps delivering newer ones.
     */
    private void onImageAvailable(ImageReader reader) {
        // acquireLatestImage skips to the newest frame and discards older ones.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        RemoteDesktopProcessor processor = applet.gatewayConn.remoteDesktopProcessor;
        if (processor != null && processor.canSendImage())
            processor.imageEncoder.encodeImageScreen(image);
        // Each acquired image is closed whether it was sent or not; otherwise the reader runs out
        // of its two slots.
        image.close();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Stored so that onConfigured can build requests and closeCamera can close the device.
            cameraDevice = camera;
            try {
                // The reader's surface is the session's only output.
                camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionCallback, backgroundHandler);
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - onOpened - Exception: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnected or failed device is closed and forgotten, and nothing reopens it
            // before the next resume.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            BALog.WriteToLog("[" + TAG + "] - onError: " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // The device may have been closed between opening and configuring, in which case the
            // session is not used.
            if (cameraDevice == null)
                return;
            captureSession = session;
            try {
                // A repeated preview request keeps frames coming until the session closes.
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(imageReader.getSurface());
                // No capture callback is given, because frames are taken from the reader.
                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
            } catch (Exception e) {
                BALog.WriteToLog("[" + TAG + "] - onConfigured - Exception: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            BALog.WriteToLog("[" + TAG + "] - onConfigureFailed");
        }
    };
}
