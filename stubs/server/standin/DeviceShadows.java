// Stand-in for the device's system services that Robolectric leaves unanswered (not part of the
// app): the memory of running processes (ActivityManager.getProcessMemoryInfo), the Wi-Fi DHCP
// lease (WifiManager.getDhcpInfo), the "display over other apps" switch (Settings.canDrawOverlays),
// a started service's onStartCommand (startService) and a video encoder's input surface
// (MediaCodec.createInputSurface).
// Every device process runs in this JVM, so its resident memory is theirs; the lease is this
// machine's default route, netmask and name servers; the overlay switch is on once
// SYSTEM_ALERT_WINDOW is granted; startService hands its intent to the running service (one that
// was created, as a bound one is, and not destroyed) on the main thread, as Android does after
// the onCreate and onBind already due; what is drawn on an encoder's input surface (the org.webrtc
// stand-in's plain picture) is queued as its input, and its buffers take a 1280x960 picture.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package standin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiManager;
import org.webrtc.EglBase;

public class DeviceShadows {

    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws Exception {
            int rssKb = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
                if (line.startsWith("VmRSS:"))
                    rssKb = Integer.parseInt(line.split("\\s+")[1]);
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = rssKb;
            }
            return infos;
        }
    }

    @Implements(WifiManager.class)
    public static class DhcpLease extends ShadowWifiManager {
        @Implementation
        protected DhcpInfo getDhcpInfo() {
            DhcpInfo info = new DhcpInfo();
            try {
            // /proc/net/route holds addresses as little-endian hex, the byte order DhcpInfo uses
            for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f[1].equals("00000000") && !f[2].equals("00000000"))
                    info.gateway = (int) Long.parseLong(f[2], 16);
                else if (!f[1].equals("Destination") && info.netmask == 0)
                    info.netmask = (int) Long.parseLong(f[7], 16);
            }
            for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
                if (!line.startsWith("nameserver") || !line.contains("."))
                    continue;
                byte[] a = java.net.InetAddress.getByName(line.split("\\s+")[1]).getAddress();
                int dns = (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
                if (info.dns1 == 0) info.dns1 = dns; else if (info.dns2 == 0) info.dns2 = dns;
            }
            } catch (Exception e) {
                // a machine without a route table or name servers keeps the zeros read so far
            }
            return info;
        }
    }

    @Implements(Settings.class)
    public static class OverlaySwitch extends ShadowSettings {
        @Implementation
        protected static boolean canDrawOverlays(Context context) {
            return context.checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Implements(Service.class)
    public static class RunningService extends ShadowService {
        private static final Map<String, Service> running = new ConcurrentHashMap<>();
        @RealObject private Service service;

        @Implementation
        protected void onCreate() {
            running.put(service.getClass().getName(), service);
        }

        @Implementation
        @Override
        protected void onDestroy() {
            running.remove(service.getClass().getName(), service);
            super.onDestroy();
        }
    }

    @Implements(className = "android.app.ContextImpl")
    public static class ServiceStart extends ShadowContextImpl {
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = RunningService.running.get(intent.getComponent().getClassName());
                if (service != null) service.onStartCommand(intent, 0, ++startId);
            });
            return super.startService(intent);
        }
    }

    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        /** The plain form of a 1280x960 picture: width, height, then the I420 planes. */
        private static final int PICTURE_BYTES = 8 + 1280 * 960 * 3 / 2;

        @RealObject private MediaCodec codec;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (encoder) ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(PICTURE_BYTES, PICTURE_BYTES, (in, out) -> out.put(in)));
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(false));
            EglBase.surfaceConsumers.put(surface, bytes -> {
                int index = codec.dequeueInputBuffer(-1);
                codec.getInputBuffer(index).put(bytes);
                codec.queueInputBuffer(index, 0, bytes.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            });
            return surface;
        }
    }
}
