// Stand-in for the WebRTC library's org.webrtc.EglBase, for this project's build and runs.
package org.webrtc;

import android.view.Surface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * There is no GL here: the current EglBase of a thread holds the picture drawn into it (its back
 * buffer), and swapBuffers() hands that picture, in VideoFrame.I420Buffer's plain byte form, to
 * whatever consumes the window surface.
 */
public class EglBase {

    public interface Context {
    }

    public static final int[] CONFIG_RECORDABLE = {0x3142 /* EGL_RECORDABLE_ANDROID */, 1};

    /**
     * Consumers of window surfaces by surface, e.g. the codec behind a MediaCodec input surface
     * where the platform (Robolectric) has none of its own; a surface no one holds goes.
     */
    public static final Map<Surface, Consumer<byte[]>> surfaceConsumers = Collections.synchronizedMap(new WeakHashMap<>());

    private static final ThreadLocal<EglBase> current = new ThreadLocal<>();

    private final Context context = new Context() {
    };
    private Surface surface;
    VideoFrame.I420Buffer backBuffer;

    public static EglBase create() {
        return new EglBase();
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    static EglBase current() {
        return current.get();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
        current.set(this);
    }

    public void swapBuffers() {
        Consumer<byte[]> consumer = surface == null ? null : surfaceConsumers.get(surface);
        if (consumer != null && backBuffer != null) {
            consumer.accept(backBuffer.toBytes());
        }
    }

    public void release() {
        surface = null;
        backBuffer = null;
        if (current.get() == this) {
            current.remove();
        }
    }
}
