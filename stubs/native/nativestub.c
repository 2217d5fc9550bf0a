/*
 * Stand-in for the app's native half (C++, not in this repository): only the callback entry point
 * that NDKHelper declares. Each call is logged through android.util.Log, so that it can be seen.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_aldador_helper_NDKHelper_RunOnUiThreadHandler(JNIEnv *env, jobject helper, jlong location)
{
    char message[64];
    snprintf(message, sizeof message, "RunOnUiThreadHandler %lld", (long long) location);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NativeStub"),
                                (*env)->NewStringUTF(env, message));
}
