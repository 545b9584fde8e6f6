/*
 * Runs a WebRTC-based video chat on Android without creating any peer connection: decoded remote
 * frames are pushed into a local video source for display, and camera frames go to an encoder
 * sink. startVideoChat first starts four codec worker threads on the calling thread, then posts to
 * the UI thread the renderer, factory, remote stream and camera stream setup. Incoming packets
 * enter through processVideoData and processAudioData, and encoded output leaves through callbacks
 * set on the encoders. stop tears down the camera stream, the remote stream and the threads in
 * that order, then disposes the factory and renderers once.
 */
package sw.msp.videochat;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.britedor.utils.BALog;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import sw.msp.videochat.threads.AudioFrameDecoder;
import sw.msp.videochat.threads.AudioFrameEncoder;
import sw.msp.videochat.threads.VideoFrameDecoder;
import sw.msp.videochat.threads.VideoFrameEncoder;

public class VideoChatHelper
{
    /**
     * The remote and local ids use identical strings; they only label tracks and streams made by
     * the factory, and none of these is attached to a connection.
     */
    private static final String REMOTE_STREAM_ID = "camera-stream-id";
    private static final String REMOTE_TRACK_ID = "camera-track-id";
    private static final String LOCAL_STREAM_ID = "camera-stream-id";
    private static final String LOCAL_TRACK_ID = "camera-track-id";

    private PeerConnectionFactory peerConnectionFactory;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;

    /**
     * Set on the UI thread in startRemoteStream and cleared in stopRemoteStream; the decoder
     * callback reads it while holding this object's monitor, so null means remote frames are
     * dropped.
     */
    public VideoSource remoteVideoSource;
    private VideoSource localVideoSource;
    private CameraVideoCapturer cameraCapturer;

    /**
     * True only after a camera capturer has started; it stays false when no camera faces the
     * wanted way, and stop and reinitWithPixels then skip the camera path.
     */
    private boolean localStreamStarted;

    private final int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Set on the UI thread once setup has finished; it keeps the posted setup from running twice
     * and tells stop whether there is anything to tear down.
     */
    public boolean started;
    /**
     * Never reset, so the renderers and the factory are disposed at most once per instance.
     */
    private boolean released;

    /**
     * One EGL context is shared by both renderers, the surface texture helper, the encoder factory
     * and the video codec workers.
     */
    private final EglBase eglBase;

    private final Activity activity;

    private boolean isFrontFacing;

    /**
     * Filled when the camera stream starts (1280 wide by 960 high) and used as the full-size
     * reference in reinitWithPixels.
     */
    public int frameWidth;
    public int frameHeight;

    /**
     * The last size passed to changeCaptureFormat; both start at 0, so the first resize request
     * larger than 30 by 30 is always applied.
     */
    private int lastEncWidth;
    private int lastEncHeight;

    private static final int DEFAULT_VIDEO_HEIGHT = 1280;
    private static final int DEFAULT_VIDEO_WIDTH = 960;

    private final SurfaceViewRenderer remoteSurfaceView;
    private final SurfaceViewRenderer localSurfaceView;
    private SurfaceTextureHelper surfaceTextureHelper;

    private VideoFrameDecoder videoFrameDecoder;
    private VideoFrameEncoder videoFrameEncoder;
    private AudioFrameDecoder audioFrameDecoder;
    private AudioFrameEncoder audioFrameEncoder;

    /**
     * Static, so values from setLogInfo apply to every instance.
     */
    public static String LOG_DIRECTORY;
    public static String LOG_FILENAME;

    public boolean die;

    /**
     * Caller's handler, stored by setOnVideoFrameError and read on each decode error.
     */
    private VideoFrameDecoder.DecodeCallback onVideoDecodeError;

    /**
     * The EGL context is created here so it exists before startThreads hands it to the codec
     * workers; the renderers are initialized later, on the UI thread.
     */
    public VideoChatHelper(Activity activity,
                           SurfaceViewRenderer localSurfaceView,
                           SurfaceViewRenderer remoteSurfaceView,
                           boolean isFrontFacing)
    {
        this.activity = activity;
        this.localSurfaceView = localSurfaceView;
        this.remoteSurfaceView = remoteSurfaceView;
        this.isFrontFacing = isFrontFacing;
        eglBase = EglBase.create();
        die = false;
    }

    /**
     * Expects at least two entries, the directory first and the file name second.
     */
    public void setLogInfo(String[] logInfo)
    {
        LOG_DIRECTORY = logInfo[0];
        LOG_FILENAME = logInfo[1];
    }

    /**
     * Returns early once the video decoder exists, so repeated calls do not start more threads.
     * The workers start right away, but the WebRTC setup runs later on the UI thread, so
     * remoteVideoSource may still be null when the first decoded frames arrive.
     */
    public void startVideoChat()
    {
        BALog.WriteToLog("[VideoChatHelper] startVideoChat");

        if (videoFrameDecoder != null)
        {
            return;
        }

        startThreads();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (started)
                {
                    return;
                }

                // The factory made by initWebRtc must exist before either stream is built from it.
                initWebRtc();
                startRemoteStream();
                startLocalVideoStreamIfCan();
                started = true;
            }
        });
    }

    /**
     * Both renderers share the EGL context, and the local preview is drawn on top of the remote
     * view without mirroring. The surface texture helper gets its own thread, named after the
     * current UI thread.
     */
    private void initWebRtc()
    {
        BALog.WriteToLog("[VideoChatHelper] initWebRtc");

        localSurfaceView.init(eglBase.getEglBaseContext(), null);
        localSurfaceView.setMirror(false);
        localSurfaceView.setZOrderOnTop(true);

        remoteSurfaceView.init(eglBase.getEglBaseContext(), null);

        surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());

        peerConnectionFactory = createPeerConnectionFactory();
    }

    /**
     * The global WebRTC state is initialized before the factory is built; the encoder factory uses
     * the shared EGL context with the Intel VP8 and H.264 high profile flags switched on.
     */
    private PeerConnectionFactory createPeerConnectionFactory()
    {
        BALog.WriteToLog("[VideoChatHelper] createPeerConnectionFactory");

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(activity).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        return PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setOptions(createPeerConnectionOptions())
                .createPeerConnectionFactory();
    }

    private PeerConnectionFactory.Options createPeerConnectionOptions()
    {
        BALog.WriteToLog("[VideoChatHelper] createPeerConnectionOptions");

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = true;
        options.disableNetworkMonitor = true;

        return options;
    }

    private void startRemoteStream()
    {
        BALog.WriteToLog("[VideoChatHelper] startRemoteStream");

        // Not a screencast source; no capturer feeds it, because frames are pushed in by the
        // decoder callback.
        remoteVideoSource = peerConnectionFactory.createVideoSource(false);

        remoteVideoTrack = peerConnectionFactory.createVideoTrack(REMOTE_TRACK_ID, remoteVideoSource);
        remoteVideoTrack.addSink(remoteSurfaceView);

        MediaStream remoteMediaStream = peerConnectionFactory.createLocalMediaStream(REMOTE_STREAM_ID);
        remoteMediaStream.addTrack(remoteVideoTrack);

    }

    private void startLocalVideoStreamIfCan()
    {
        BALog.WriteToLog("[VideoChatHelper] startLocalVideoStreamIfCan");

        if (!localStreamStarted)
        {
            startLocalStream();
        }
    }

    private void startLocalStream()
    {
        BALog.WriteToLog("[VideoChatHelper] startLocalStream");

        // The source is created first so it can be disposed again when no camera matches
        // isFrontFacing, which leaves localStreamStarted false.
        localVideoSource = peerConnectionFactory.createVideoSource(false);

        cameraCapturer = createCameraCapturer();
        if (cameraCapturer == null)
        {
            localVideoSource.dispose();
            return;
        }

        // The capturer delivers frames into the local source's observer, using the surface texture
        // helper's thread.
        cameraCapturer.initialize(surfaceTextureHelper, localSurfaceView.getContext(), localVideoSource.getCapturerObserver());

        frameWidth = determineFrameWidth();
        frameHeight = determineFrameHeight();

        // Requests 1280 by 960 at the encoder's frame rate.
        cameraCapturer.startCapture(frameWidth, frameHeight, VideoFrameEncoder.VIDEO_FRAME_RATE);

        localVideoTrack = peerConnectionFactory.createVideoTrack(LOCAL_TRACK_ID, localVideoSource);

        // Each camera frame goes both to the preview and to the encoder sink; videoFrameEncoder
        // already exists because startThreads runs before this setup is posted.
        localVideoTrack.addSink(localSurfaceView);
        localVideoTrack.addSink(videoFrameEncoder);

        MediaStream localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID);
        localMediaStream.addTrack(localVideoTrack);

        localStreamStarted = true;
    }

    /**
     * Does nothing until the UI-thread setup has finished. Sources and tracks are disposed before
     * the factory that made them, and the workers are stopped before release.
     */
    public void stop()
    {
        BALog.WriteToLog("[VideoChatHelper] stop");

        if (!started)
        {
            return;
        }

        stopLocalVideoStreamIfNeed();
        stopRemoteStream();
        stopThreads();
        started = false;

        release();
    }

    private void stopLocalVideoStreamIfNeed()
    {
        BALog.WriteToLog("[VideoChatHelper] stopLocalVideoStreamIfNeed");

        if (localStreamStarted)
        {
            stopLocalStream();
        }
    }

    /**
     * Sinks are detached before the track is disposed, and capture stops before the capturer and
     * its source are disposed. An exception is only logged, and localStreamStarted then stays
     * true.
     */
    private void stopLocalStream()
    {
        BALog.WriteToLog("[VideoChatHelper] stopLocalStream");

        try
        {
            localVideoTrack.removeSink(localSurfaceView);
            localVideoTrack.removeSink(videoFrameEncoder);
            localVideoTrack.dispose();
            cameraCapturer.stopCapture();
            cameraCapturer.dispose();
            localVideoSource.dispose();

            localStreamStarted = false;
        }
        catch (Exception e)
        {
            BALog.WriteToLog("[VideoChatHelper] stopLocalStream - Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Holds the same monitor as the decoder callback, so a frame cannot be handed to the source
     * while it is being disposed; after the source is nulled, later frames are dropped.
     */
    private synchronized void stopRemoteStream()
    {
        BALog.WriteToLog("[VideoChatHelper] stopRemoteStream");

        remoteVideoTrack.removeSink(remoteSurfaceView);
        remoteVideoTrack.dispose();
        remoteVideoSource.dispose();
        remoteVideoSource = null;
    }

    /**
     * Walks every camera and keeps a capturer for the last one that faces the wanted way. Returns
     * null when the activity is null or no device matches.
     */
    private CameraVideoCapturer createCameraCapturer()
    {
        BALog.WriteToLog("[VideoChatHelper] createCameraCapturer");

        if (activity == null)
        {
            return null;
        }

        Camera2Enumerator enumerator = new Camera2Enumerator(activity.getApplicationContext());
        CameraVideoCapturer capturer = null;

        for (String deviceName : enumerator.getDeviceNames())
        {
            if (isFrontFacing)
            {
                if (enumerator.isFrontFacing(deviceName))
                {
                    capturer = enumerator.createCapturer(deviceName, null);
                }
            }
            else
            {
                if (enumerator.isBackFacing(deviceName))
                {
                    capturer = enumerator.createCapturer(deviceName, null);
                }
            }
        }

        return capturer;
    }

    /**
     * Returns 960, the constant named DEFAULT_VIDEO_WIDTH, as the height; together with
     * determineFrameWidth the capture is 1280 wide by 960 high.
     */
    private int determineFrameHeight()
    {
        return DEFAULT_VIDEO_WIDTH;
    }

    private int determineFrameWidth()
    {
        return DEFAULT_VIDEO_HEIGHT;
    }

    /**
     * Creates each codec worker and starts it on its own named thread, beginning with the video
     * decoder. An exception is logged and keeps the remaining workers from starting, which leaves
     * their fields null; the null checks in stopThreads and the process methods allow for that.
     */
    public void startThreads()
    {
        BALog.WriteToLog("[VideoChatHelper] startThreads");

        try
        {
            videoFrameDecoder = new VideoFrameDecoder(eglBase, activity);
            videoFrameDecoder.setOnVideoFrameDecoded(new VideoFrameDecoder.Callback()
            {
                @Override
                public void onVideoFrameDecoded(VideoFrame videoFrame)
                {
                    // The remote stream is made on the UI thread after these threads start and
                    // disposed by stop() before they stop: a frame decoded before or after that
                    // is not shown (and must not end the decoder).
                    synchronized (VideoChatHelper.this)
                    {
                        if (remoteVideoSource != null)
                        {
                            remoteVideoSource.getCapturerObserver().onFrameCaptured(videoFrame);
                        }
                    }
                }
            });
            // Reads onVideoDecodeError at the time of each error, so the caller's handler can be
            // set before or after the threads start.
            videoFrameDecoder.setOnVideoFrameError(new VideoFrameDecoder.DecodeCallback()
            {
                @Override
                public void onVideoDecodeError(VideoCodecStatus videoCodecStatus)
                {
                    if (onVideoDecodeError != null)
                    {
                        onVideoDecodeError.onVideoDecodeError(videoCodecStatus);
                    }
                }
            });

            new Thread(videoFrameDecoder, "VideoFrameDecoder").start();

            videoFrameEncoder = new VideoFrameEncoder(eglBase, activity);

            new Thread(videoFrameEncoder, "VideoFrameEncoder").start();

            audioFrameDecoder = new AudioFrameDecoder();
            new Thread(audioFrameDecoder, "AudioFrameDecoder").start();

            audioFrameEncoder = new AudioFrameEncoder();
            new Thread(audioFrameEncoder, "AudioFrameEncoder").start();

        }
        catch (Exception e)
        {
            BALog.WriteToLog("[VideoChatHelper] startThreads - Exception: " + e.getLocalizedMessage());
        }

    }

    /**
     * Sets die and calls stop on each worker that was created; workers left null by a failed
     * startThreads are skipped.
     */
    public void stopThreads()
    {
        BALog.WriteToLog("[VideoChatHelper] stopThreads");

        die = true;

        if (videoFrameDecoder != null)
        {
            videoFrameDecoder.stop();
        }

        if (videoFrameEncoder != null)
        {
            videoFrameEncoder.stop();
        }

        if (audioFrameDecoder != null)
        {
            audioFrameDecoder.stop();
        }

        if (audioFrameEncoder != null)
        {
            audioFrameEncoder.stop();
        }
    }

    /**
     * Disposes the renderers and the factory at most once, whether release is called directly,
     * from stop, or both.
     */
    public void release()
    {
        BALog.WriteToLog("[VideoChatHelper] release");

        if (released)
        {
            return;
        }

        disposeWebRtcEntities();
        released = true;
    }

    private void disposeWebRtcEntities()
    {
        BALog.WriteToLog("[VideoChatHelper] disposeWebRtcEntities");

        localSurfaceView.release();
        remoteSurfaceView.release();

        peerConnectionFactory.dispose();
    }

    /**
     * Incoming video packets are dropped until startThreads has created the decoder; the same
     * applies to audio below.
     */
    public void processVideoData(byte[] processedVideoFrame)
    {
        if (videoFrameDecoder != null)
        {
            videoFrameDecoder.process(processedVideoFrame);
        }
    }

    public void processAudioData(byte[] processedAudioFrame)
    {
        if (audioFrameDecoder != null)
        {
            audioFrameDecoder.process(processedAudioFrame);
        }
    }

    /**
     * Dereferences the encoder directly, so startThreads must have run first; startVideoChat does
     * this before it returns.
     */
    public void setOnAudioFrameEncoded(AudioFrameEncoder.Callback callback)
    {
        audioFrameEncoder.setOnAudioFrameEncoded(callback);
    }

    public void setOnVideoFrameEncoded(VideoFrameEncoder.Callback callback)
    {
        videoFrameEncoder.setOnVideoFrameEncoded(callback);
    }

    /**
     * Flips the stored facing flag, asks the running capturer to switch cameras, and returns the
     * new flag; a camera stream must have started.
     */
    public boolean switchCamera()
    {
        BALog.WriteToLog("[VideoChatHelper] switchCamera");

        isFrontFacing = !isFrontFacing;
        cameraCapturer.switchCamera(null);
        return isFrontFacing;
    }

    /**
     * Shrinks the camera capture so that it holds about the given number of pixels while keeping
     * the 4:3 shape. For example, with a 1280 by 960 frame, a request of 307200 pixels gives 640
     * by 480.
     */
    public void reinitWithPixels(long pixels)
    {
        BALog.WriteToLog("[VideoChatHelper] reinitWithPixels");

        if (!localStreamStarted)
        {
            return;
        }

        // With the frame at 1280 by 960 this is 1228800; both factors are int, so they are
        // multiplied before widening to long.
        long maxPixel = frameHeight * frameWidth;
        int width = frameWidth;
        int height = frameHeight;

        // w = width * sqrt(pixels / maxPixel): 307200 / 1228800 = 0.25, 0.25 * 1280² = 409600, and
        // its square root is 640; h = 960 * 640 / 1280 = 480.
        double m = (double) pixels / maxPixel * (width * width);
        int w = (int) (Math.sqrt(m));

        int h = height * w / width;

        // Applied only when both sides differ from the last applied size by more than 30 pixels.
        // The result is then clamped to the full frame, so requests above maxPixel give 1280 by
        // 960.
        if (Math.abs(lastEncWidth - w) > 30 && Math.abs(lastEncHeight - h) > 30)
        {
            w = w < width ? w : width;
            h = h < height ? h : height;

            lastEncWidth = w;
            lastEncHeight = h;

            cameraCapturer.changeCaptureFormat(w, h, VideoFrameEncoder.VIDEO_FRAME_RATE);
        }
    }

    /**
     * Reads the encoder's muted field directly, so startThreads must have run; setMuted writes the
     * same field.
     */
    public boolean isMuted()
    {
        return audioFrameEncoder.muted;
    }

    public void setMuted(boolean muted)
    {
        audioFrameEncoder.muted = muted;
    }

    /**
     * Can be called before or after startVideoChat, because the decoder's error handler reads this
     * field on each error.
     */
    public void setOnVideoFrameError(VideoFrameDecoder.DecodeCallback onVideoDecodeError)
    {
        this.onVideoDecodeError = onVideoDecodeError;
    }
}
