/* ecc_signature: EccSignature.LoadPrivKeyFromPEMBase64 takes the Base64-decoded agentPrivateKey, the
 * PEM text of an EC private key ("BEGIN PRIVATE KEY" PKCS#8 or "BEGIN EC PRIVATE KEY"), and keeps
 * it; Sign returns the DER-encoded ECDSA signature over SHA-256 of the data (Java's
 * SHA256withECDSA verifies it), or null. */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

static EVP_PKEY *privateKey;

JNIEXPORT jboolean JNICALL
Java_com_britedor_baseapplet_connection_structs_EccSignature_LoadPrivKeyFromPEMBase64(
        JNIEnv *env, jclass cls, jbyteArray privkey)
{
    jsize length = (*env)->GetArrayLength(env, privkey);
    jbyte *pem = (*env)->GetByteArrayElements(env, privkey, NULL);
    BIO *bio = BIO_new_mem_buf(pem, length);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
    BIO_free(bio);
    (*env)->ReleaseByteArrayElements(env, privkey, pem, JNI_ABORT);
    if (key == NULL)
        return JNI_FALSE;
    EVP_PKEY_free(privateKey);
    privateKey = key;
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_britedor_baseapplet_connection_structs_EccSignature_Sign(JNIEnv *env, jclass cls, jbyteArray data)
{
    if (privateKey == NULL)
        return NULL;
    jbyteArray result = NULL;
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t signatureLength = 0;
    if (EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, privateKey) == 1
            && EVP_DigestSign(ctx, NULL, &signatureLength, (const unsigned char *) bytes, length) == 1) {
        unsigned char signature[signatureLength];
        if (EVP_DigestSign(ctx, signature, &signatureLength, (const unsigned char *) bytes, length) == 1) {
            result = (*env)->NewByteArray(env, signatureLength);
            (*env)->SetByteArrayRegion(env, result, 0, signatureLength, (const jbyte *) signature);
        }
    }
    EVP_MD_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}
