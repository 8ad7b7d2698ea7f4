/*
 * Stand-in for the engine's native library libil2cpp (Unity IL2CPP runtime, repacked).
 * It answers the plugin's JNI calls the way the repacked runtime does: the CPU architecture it
 * was built for, its repack version, that logic may be moved, and the IL2CPP setup result.
 * The game itself (the IL2CPP runtime) is not here.
 */
#include <jni.h>
#include <stdio.h>

#define REPACK_IL2CPP_VERSION 3

/* 1 x86, 2 arm, 3 arm64, as DeviceEnvironment and UnityConfig number them. */
JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetCPUArchitecture(JNIEnv *env, jclass cls)
{
#if defined(__x86_64__) || defined(__i386__)
    return 1;
#elif defined(__aarch64__)
    return 3;
#elif defined(__arm__)
    return 2;
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetIL2CPPVersion(JNIEnv *env, jclass cls)
{
    return REPACK_IL2CPP_VERSION;
}

/* 1: the runtime loads logic from the app lib dir, so the logic library may be moved there. */
JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_UnityConfig_nativeSupportMoveLogic(JNIEnv *env, jclass cls)
{
    return 1;
}

/* 0: the runtime took its data dir and config; the engine may start. */
JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_MobaGameUnityActivity_NativeSetupIL2CPP(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "[il2cpp stand-in] NativeSetupIL2CPP: ok\n");
    return 0;
}

/* The engine keeps the asset manager to read the apk's assets. */
static jobject g_asset_manager = NULL;

JNIEXPORT void JNICALL
Java_com_privotix_unityplugin_NativeUtility_nativeSetAssetManager(JNIEnv *env, jclass cls, jobject asset_manager)
{
    if (g_asset_manager != NULL) {
        (*env)->DeleteGlobalRef(env, g_asset_manager);
    }
    g_asset_manager = asset_manager ? (*env)->NewGlobalRef(env, asset_manager) : NULL;
}
