/*
 * Wraps a native Opus decoder that is reached through JNI methods, and loads the native library
 * once when the class is first initialized. Callers run init with a sample rate, a channel count
 * and one of the application constants, then decode byte packets into short or float buffers, and
 * finally call close to release the native decoder. Every native int result from init and the two
 * decode methods passes through throwIfError, so negative codes become an OpusException and
 * non-negative decode results are returned unchanged.
 */
package com.britedor.utils.opus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OpusDecoder
{
    public static final int OPUS_APPLICATION_VOIP = 2048;
    public static final int OPUS_APPLICATION_AUDIO = 2049;
    public static final int OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051;

    @Retention(RetentionPolicy.SOURCE) public @interface ApplicationType { }
    
    /**
     * Runs before any instance exists, so the native methods are bound before init can call them.
     */
    static
    {
        OpusLibraryLoader.loadLibraryIfNeed();
    }

    private long address;
    
    public void init(@OpusAnnotations.SamplingRate int Fs, @OpusAnnotations.NumberOfChannels int channels, @ApplicationType int application) throws OpusException
    {
        int value = nativeInitDecoder(Fs, channels, application);
        throwIfError(value);
    }
    
    public int decode(byte[] input, short[] output) throws OpusException
    {
        int value = nativeDecodeBytes(input, output);
        throwIfError(value);
        return value;
    }
    
    public int decodeFloat(byte[] input, float[] output) throws OpusException
    {
        int value = nativeDecodeBytesFloat(input, output);
        throwIfError(value);
        return value;
    }
    
    public void close()
    {
        nativeReleaseDecoder();
    }

    private native int nativeInitDecoder(int Fs, int channels, int applicationType);

    private native boolean nativeReleaseDecoder();

    private native int nativeDecodeBytes(byte[] bytes, short[] output);

    private native int nativeDecodeBytesFloat(byte[] bytes, float[] output);
    
    private void throwIfError(int errorCode) throws OpusException
    {
        if (errorCode < 0)
        {
            throw new OpusException(errorCode);
        }
    }
}
