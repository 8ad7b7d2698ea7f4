/*
 * Stand-in for the sign-in service's native library liblogin. It receives the start parameters
 * (a JSON text) that NativeLogin.start passes and keeps them, as the service would before it
 * signs in; the sign-in service itself is not here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *g_start_json = NULL;

JNIEXPORT void JNICALL
Java_com_privotix_unityplugin_NativeLogin_nativeStart(JNIEnv *env, jclass cls, jstring json)
{
    const char *text = json ? (*env)->GetStringUTFChars(env, json, NULL) : "";
    free(g_start_json);
    g_start_json = strdup(text);
    fprintf(stderr, "[liblogin stand-in] nativeStart: %s\n", g_start_json);
    if (json) {
        (*env)->ReleaseStringUTFChars(env, json, text);
    }
}
