// Stand-in for the device's screen capture service (not part of the app): Robolectric grants no
// MediaProjection and its virtual displays never get a frame. Once the capture consent came back
// with RESULT_OK, MediaProjectionManager gives a projection (the framework's own, on a service that
// only notes stop()); a virtual display made through it is Robolectric's, and while it lives (not
// released, the projection not stopped, a reader behind its Surface) the mirror draws the app's
// shown windows in the order they were added (the activity, a dialog over it, overlay windows on
// top), each where its gravity and offsets place it, scaled to the display, into the display's
// Surface ten times a second on the main thread, as the device's mirror does. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class ScreenMirror {

    @Implements(MediaProjectionManager.class)
    public static class Consent {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            return new MediaProjection(RuntimeEnvironment.getApplication(), (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, new Service()));
        }
    }

    /** The system's side of a projection: of what the framework calls (start, stop) it notes stop. */
    private static class Service implements InvocationHandler {
        volatile boolean stopped;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("stop")) stopped = true;
            return null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject private MediaProjection projection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config, VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(Framework.class, projection).createVirtualDisplay(config, callback, handler);
            if (display == null) return null;
            Service service = (Service) Proxy.getInvocationHandler(projection.getProjection());
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (display.getDisplay().isValid() && !service.stopped && BufferQueue.post(display.getSurface(), ScreenMirror::windows))
                        main.postDelayed(this, 100);
                }
            });
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface Framework {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder config, VirtualDisplay.Callback callback, Handler handler);
    }

    /** The app's shown windows, in the order they were added, scaled to width x height. */
    private static int[] windows(int width, int height) {
        WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        Rect screen = new Rect(0, 0, size.x, size.y), frame = new Rect();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) size.x, height / (float) size.y);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (!window.isShown() || !(window.getLayoutParams() instanceof WindowManager.LayoutParams params)) continue;
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), screen, params.x, params.y, frame, window.getLayoutDirection());
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return pixels;
    }
}
