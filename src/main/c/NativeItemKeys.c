/* JNI side of com.elrira.NativeItemKeys: the platform keys come from the environment, never from this file. */
#include <jni.h>
#include <stdlib.h>

static jstring env_string(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_elrira_NativeItemKeys_getClientId(JNIEnv *env, jobject self) {
    return env_string(env, "STRIPE_CLIENT_ID");
}

JNIEXPORT jstring JNICALL Java_com_elrira_NativeItemKeys_getSkLiveKey(JNIEnv *env, jobject self) {
    return env_string(env, "STRIPE_SECRET_KEY");
}

JNIEXPORT jstring JNICALL Java_com_elrira_NativeItemKeys_getSkTestKey(JNIEnv *env, jobject self) {
    return env_string(env, "STRIPE_TEST_SECRET_KEY");
}
