// Stand-in for the WebRTC library's org.webrtc.PeerConnectionFactory, for this project's build and runs.
package org.webrtc;

public class PeerConnectionFactory {

    public static class InitializationOptions {
        final android.content.Context applicationContext;
        final boolean enableInternalTracer;
        final String fieldTrials;

        private InitializationOptions(Builder builder) {
            applicationContext = builder.applicationContext;
            enableInternalTracer = builder.enableInternalTracer;
            fieldTrials = builder.fieldTrials;
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final android.content.Context applicationContext;
            private boolean enableInternalTracer;
            private String fieldTrials = "";

            Builder(android.content.Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private DefaultVideoEncoderFactory videoEncoderFactory;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private static volatile InitializationOptions initializationOptions;

    private final Options options;
    private final DefaultVideoEncoderFactory videoEncoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        options = builder.options;
        videoEncoderFactory = builder.videoEncoderFactory;
    }

    /**
     * Only records the options; unlike the library, it loads no native code and sets up no tracer
     * or field trials. A second call replaces the first.
     */
    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /**
     * isScreencast is ignored here, whereas the library passes it to the native source it creates.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public void dispose() {
        disposed = true;
    }
}
