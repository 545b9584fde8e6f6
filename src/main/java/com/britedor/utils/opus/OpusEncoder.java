/*
 * Wraps a native Opus encoder: the static block loads the library when the class is first
 * initialised, init sets up the encoder, encode turns one PCM frame into a packet and close
 * releases it. Int results from the native calls pass through throwIfError, so a negative code
 * comes out as an OpusException instead of a value.
 */
package com.britedor.utils.opus;

public class OpusEncoder
{
    static
    {
        OpusLibraryLoader.loadLibraryIfNeed();
    }

    private long address;

    public void init(@OpusAnnotations.SamplingRate int Fs, @OpusAnnotations.NumberOfChannels int channels, @OpusDecoder.ApplicationType int application) throws OpusException
    {
        int value = nativeInitEncoder(Fs, channels, application);
        throwIfError(value);
    }

    /**
     * input holds frameSize samples per channel, 16-bit little-endian, channels interleaved.
     * Returns the length of the Opus packet written to output.
     */
    public int encode(byte[] input, int frameSize, byte[] output) throws OpusException
    {
        int value = nativeEncodeBytes(input, frameSize, output);
        throwIfError(value);
        return value;
    }

    public void close()
    {
        nativeReleaseEncoder();
    }

    private native int nativeInitEncoder(int Fs, int channels, int applicationType);

    private native boolean nativeReleaseEncoder();

    private native int nativeEncodeBytes(byte[] input, int frameSize, byte[] output);

    private void throwIfError(int errorCode) throws OpusException
    {
        // Zero and positive values, such as the packet length from encode, are results and pass
        // through unchanged.
        if (errorCode < 0)
        {
            throw new OpusException(errorCode);
        }
    }
}
