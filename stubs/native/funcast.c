/*
 * Stand-in for libfuncast, the native AirPlay protocol receiver behind
 * com.obrilor.airplay.sdk.funcast.jni.AirPlayJni. It speaks no protocol and opens no socket:
 * nativeStartAirPlay marks the receiver running, nativeAirplayisRunning reports it,
 * nativeStopAirplay clears it. Every call the Java side makes is told back through
 * AirPlayJni.sendMsg(String), so a caller can see what reached the native side.
 */
#include <jni.h>
#include <stdio.h>

static volatile int running = 0;

static void tell(JNIEnv *env, jobject thiz, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "sendMsg", "(Ljava/lang/String;)V");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallVoidMethod(env, thiz, mid, (*env)->NewStringUTF(env, msg));
}

static void tellSession(JNIEnv *env, jobject thiz, const char *what, jstring sessionId, int value)
{
    char msg[512];
    const char *sid = sessionId == NULL ? NULL : (*env)->GetStringUTFChars(env, sessionId, NULL);
    if (value < 0)
        snprintf(msg, sizeof msg, "%s session:%s", what, sid == NULL ? "null" : sid);
    else
        snprintf(msg, sizeof msg, "%s session:%s value:%d", what, sid == NULL ? "null" : sid, value);
    if (sid != NULL)
        (*env)->ReleaseStringUTFChars(env, sessionId, sid);
    tell(env, thiz, msg);
}

#define JNI(name) Java_com_obrilor_airplay_sdk_funcast_jni_AirPlayJni_##name

JNIEXPORT void JNICALL JNI(nativeInit)(JNIEnv *env, jobject thiz) { }
JNIEXPORT void JNICALL JNI(nativeDestory)(JNIEnv *env, jobject thiz) { running = 0; }
JNIEXPORT void JNICALL JNI(nativeTestJni)(JNIEnv *env, jobject thiz) { }

JNIEXPORT void JNICALL JNI(nativeVideoPlay)(JNIEnv *env, jobject thiz, jstring s) { tellSession(env, thiz, "videoPlay", s, -1); }
JNIEXPORT void JNICALL JNI(nativeVideoComplete)(JNIEnv *env, jobject thiz, jstring s) { tellSession(env, thiz, "videoComplete", s, -1); }
JNIEXPORT void JNICALL JNI(nativeVideoPause)(JNIEnv *env, jobject thiz, jstring s) { tellSession(env, thiz, "videoPause", s, -1); }
JNIEXPORT void JNICALL JNI(nativeVideoStop)(JNIEnv *env, jobject thiz, jstring s) { tellSession(env, thiz, "videoStop", s, -1); }
JNIEXPORT void JNICALL JNI(nativeVideoLoading)(JNIEnv *env, jobject thiz, jstring s) { tellSession(env, thiz, "videoLoading", s, -1); }
JNIEXPORT void JNICALL JNI(nativeVideoDuration)(JNIEnv *env, jobject thiz, jstring s, jint d) { tellSession(env, thiz, "videoDuration", s, d); }
JNIEXPORT void JNICALL JNI(nativeVideoCurrentPosition)(JNIEnv *env, jobject thiz, jstring s, jint p) { tellSession(env, thiz, "videoPosition", s, p); }

JNIEXPORT jint JNICALL JNI(nativeStartAirPlay)(JNIEnv *env, jobject thiz, jobject context, jstring name,
        jstring deviceId, jstring cacheDir, jint raopPort, jint airplayPort, jint mirrorWidth, jint mirrorHeight)
{
    char msg[512];
    const char *n = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    const char *id = deviceId == NULL ? NULL : (*env)->GetStringUTFChars(env, deviceId, NULL);
    snprintf(msg, sizeof msg, "airplay started name:%s id:%s raop:%d airplay:%d mirror:%dx%d",
             n == NULL ? "null" : n, id == NULL ? "null" : id, raopPort, airplayPort, mirrorWidth, mirrorHeight);
    if (n != NULL)
        (*env)->ReleaseStringUTFChars(env, name, n);
    if (id != NULL)
        (*env)->ReleaseStringUTFChars(env, deviceId, id);
    running = 1;
    tell(env, thiz, msg);
    return 0;
}

JNIEXPORT void JNICALL JNI(nativeStopAirplay)(JNIEnv *env, jobject thiz) { running = 0; tell(env, thiz, "airplay stopped"); }
JNIEXPORT jint JNICALL JNI(nativeAirplayisRunning)(JNIEnv *env, jobject thiz) { return running; }

JNIEXPORT void JNICALL JNI(nativePreparedMirror)(JNIEnv *env, jobject thiz) { tell(env, thiz, "mirrorPrepared"); }
JNIEXPORT void JNICALL JNI(nativeStopMirror)(JNIEnv *env, jobject thiz) { tell(env, thiz, "mirrorStop"); }
JNIEXPORT void JNICALL JNI(nativeStopMusic)(JNIEnv *env, jobject thiz) { tell(env, thiz, "musicStop"); }
