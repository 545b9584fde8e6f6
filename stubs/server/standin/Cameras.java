// Stand-in for the device's two cameras behind Camera2 (not part of the app): Robolectric knows no
// camera and its capture sessions deliver nothing. install() adds camera "0" (back) and "1"
// (front), each offering YUV_420_888 at 1280x960 and 640x480. While a repeating request runs on a
// capture session, its camera fills the request's target surfaces (ImageReaders', BufferQueue) with
// its plain picture, one solid colour (the back one red, the front one blue), ten times a second
// on the main thread, until the session closes or the readers go. SessionHarness installs the
// cameras; the session is registered for every Robolectric run in
// src/test/resources/robolectric.properties.
package standin;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Cameras {
    /** Each camera's picture (ARGB) by id: "0" (back) red, "1" (front) blue. */
    private static final int[] COLOURS = {0xFFFF0000, 0xFF0000FF};

    /** Adds the cameras to the CameraManager (Robolectric forgets them after each test). */
    public static void install() {
        ShadowCameraManager cameras = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        for (int id = 0; id < COLOURS.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
            cameras.addCamera(String.valueOf(id), characteristics);
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSession session;
        private volatile Runnable repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            int colour = COLOURS[Integer.parseInt(session.getDevice().getId())];
            Handler main = new Handler(Looper.getMainLooper());
            repeating = new Runnable() {
                @Override
                public void run() {
                    boolean delivered = false;
                    for (Surface target : request.getTargets()) {
                        delivered |= BufferQueue.post(target, (width, height) -> {
                            int[] picture = new int[width * height];
                            Arrays.fill(picture, colour);
                            return picture;
                        });
                    }
                    if (delivered && repeating == this) main.postDelayed(this, 100);
                }
            };
            main.post(repeating);
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            super.close();
        }
    }
}
