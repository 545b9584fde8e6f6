/* opus: OpusDecoder and OpusEncoder over the system libopus (linked by its soname, libopus.so.0,
 * as this library's own file is libopus.so). Each Java object keeps its codec in its long field
 * "address". PCM is 16-bit native order (little-endian on the machines built for), channels
 * interleaved; frame sizes count samples per channel. */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct {
    void *state;
    int channels;
} Codec;

static jfieldID addressField(JNIEnv *env, jobject obj)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "address", "J");
}

static Codec *getCodec(JNIEnv *env, jobject obj)
{
    return (Codec *) (intptr_t) (*env)->GetLongField(env, obj, addressField(env, obj));
}

static jint setCodec(JNIEnv *env, jobject obj, void *state, int channels, int error)
{
    if (error != OPUS_OK)
        return error;
    Codec *codec = malloc(sizeof(Codec));
    codec->state = state;
    codec->channels = channels;
    (*env)->SetLongField(env, obj, addressField(env, obj), (jlong) (intptr_t) codec);
    return OPUS_OK;
}

static jboolean releaseCodec(JNIEnv *env, jobject obj, void (*destroy)(void *))
{
    Codec *codec = getCodec(env, obj);
    if (codec == NULL)
        return JNI_FALSE;
    destroy(codec->state);
    free(codec);
    (*env)->SetLongField(env, obj, addressField(env, obj), 0);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_britedor_utils_opus_OpusDecoder_nativeInitDecoder(JNIEnv *env, jobject obj, jint fs, jint channels, jint application)
{
    int error;
    OpusDecoder *decoder = opus_decoder_create(fs, channels, &error);
    return setCodec(env, obj, decoder, channels, error);
}

JNIEXPORT jboolean JNICALL
Java_com_britedor_utils_opus_OpusDecoder_nativeReleaseDecoder(JNIEnv *env, jobject obj)
{
    return releaseCodec(env, obj, (void (*)(void *)) opus_decoder_destroy);
}

JNIEXPORT jint JNICALL
Java_com_britedor_utils_opus_OpusDecoder_nativeDecodeBytes(JNIEnv *env, jobject obj, jbyteArray input, jshortArray output)
{
    Codec *codec = getCodec(env, obj);
    jsize inputLength = (*env)->GetArrayLength(env, input);
    jsize outputLength = (*env)->GetArrayLength(env, output);
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, output, NULL);
    int samples = opus_decode(codec->state, (const unsigned char *) data, inputLength, pcm,
                              outputLength / codec->channels, 0);
    (*env)->ReleaseShortArrayElements(env, output, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    return samples;
}

JNIEXPORT jint JNICALL
Java_com_britedor_utils_opus_OpusEncoder_nativeInitEncoder(JNIEnv *env, jobject obj, jint fs, jint channels, jint application)
{
    int error;
    OpusEncoder *encoder = opus_encoder_create(fs, channels, application, &error);
    return setCodec(env, obj, encoder, channels, error);
}

JNIEXPORT jboolean JNICALL
Java_com_britedor_utils_opus_OpusEncoder_nativeReleaseEncoder(JNIEnv *env, jobject obj)
{
    return releaseCodec(env, obj, (void (*)(void *)) opus_encoder_destroy);
}

JNIEXPORT jint JNICALL
Java_com_britedor_utils_opus_OpusEncoder_nativeEncodeBytes(JNIEnv *env, jobject obj, jbyteArray input, jint frameSize, jbyteArray output)
{
    Codec *codec = getCodec(env, obj);
    if ((*env)->GetArrayLength(env, input) < frameSize * codec->channels * 2)
        return OPUS_BAD_ARG;
    jsize outputLength = (*env)->GetArrayLength(env, output);
    jbyte *data = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *packet = (*env)->GetByteArrayElements(env, output, NULL);
    int bytes = opus_encode(codec->state, (const opus_int16 *) data, frameSize, (unsigned char *) packet, outputLength);
    (*env)->ReleaseByteArrayElements(env, output, packet, 0);
    (*env)->ReleaseByteArrayElements(env, input, data, JNI_ABORT);
    return bytes;
}
