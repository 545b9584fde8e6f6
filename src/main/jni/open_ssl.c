/* open_ssl: PBKDF2HMACSHA256.PBKDF2HMACSHA256 over raw bytes (OpenSSL's PKCS5_PBKDF2_HMAC).
 * length is the size of the derived key in bytes, as OpenSSL counts it. */
#include <jni.h>
#include <openssl/evp.h>

JNIEXPORT jbyteArray JNICALL
Java_com_britedor_baseapplet_connection_encryption_PBKDF2HMACSHA256_PBKDF2HMACSHA256(
        JNIEnv *env, jclass cls, jbyteArray input, jbyteArray salt, jint rounds, jint length)
{
    jsize inputLength = (*env)->GetArrayLength(env, input);
    jsize saltLength = (*env)->GetArrayLength(env, salt);
    unsigned char key[length];
    jbyte *inputBytes = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *saltBytes = (*env)->GetByteArrayElements(env, salt, NULL);
    int ok = PKCS5_PBKDF2_HMAC((const char *) inputBytes, inputLength, (const unsigned char *) saltBytes,
                               saltLength, rounds, EVP_sha256(), length, key);
    (*env)->ReleaseByteArrayElements(env, input, inputBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, salt, saltBytes, JNI_ABORT);
    if (!ok)
        return NULL;
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) key);
    return result;
}
