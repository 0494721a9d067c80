/*
 * native-lib: the three values that constants.AppData reads through JNI.
 * It holds none of its own: each comes from a setting (an environment variable, named in the README)
 * that the start, the tests and the stand-in server share. An unset setting gives "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL
Java_com_velveza_callbreakmultiplayer_constants_AppData_getChooseServerUrl(JNIEnv *env, jobject thiz) {
    return setting(env, "CALLBREAK_CHOOSE_SERVER_URL");
}

JNIEXPORT jstring JNICALL
Java_com_velveza_callbreakmultiplayer_constants_AppData_getEncryptionKey(JNIEnv *env, jobject thiz) {
    return setting(env, "CALLBREAK_ENCRYPTION_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_velveza_callbreakmultiplayer_constants_AppData_getInitVector(JNIEnv *env, jobject thiz) {
    return setting(env, "CALLBREAK_INIT_VECTOR");
}
