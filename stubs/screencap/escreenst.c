/*
 * Stand-in for the escreenst library that ScreenCap loads on Android 4.1 and later (the real one
 * reads the device's framebuffer, which can't be had here). It "captures" a plain picture of a
 * 1280x720 screen: dark gray with a light bar that moves one step with every frame, encoded as a
 * JPEG by the ecodecs stand-in.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

int ecodecs_encode_gray_blocks(const unsigned char *levels, int blocks_w, int blocks_h,
                               unsigned char *out, int cap);

#define SCREEN_W 1280
#define SCREEN_H 720
#define BLOCKS_W (SCREEN_W / 8)
#define BLOCKS_H (SCREEN_H / 8)
#define JPEG_CAP (BLOCKS_W * BLOCKS_H * 4 + 1024)

static int initialised;
static int frame;

/* the current picture as a JPEG into out; its length, or -1 */
static int capture(unsigned char *out) {
    static unsigned char levels[BLOCKS_W * BLOCKS_H];
    int bar = frame++ % BLOCKS_W;
    for (int y = 0; y < BLOCKS_H; y++)
        for (int x = 0; x < BLOCKS_W; x++)
            levels[y * BLOCKS_W + x] = (x >= bar && x < bar + 8) ? 220 : 40 + y / 2;
    return ecodecs_encode_gray_blocks(levels, BLOCKS_W, BLOCKS_H, out, JPEG_CAP);
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenInit(JNIEnv *env, jclass cls,
                                                                            jint type, jint w, jint h) {
    initialised = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenDeinit(JNIEnv *env, jclass cls) {
    initialised = 0;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrW(JNIEnv *env, jclass cls) {
    return SCREEN_W;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrH(JNIEnv *env, jclass cls) {
    return SCREEN_H;
}

/* type, width and height are the caller's hints; the stand-in always gives its full screen */
JNIEXPORT jbyteArray JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen(JNIEnv *env, jclass cls,
                                                                               jint type, jint w, jint h) {
    unsigned char *jpeg = malloc(JPEG_CAP);
    int len = (initialised && jpeg) ? capture(jpeg) : -1;
    jbyteArray result = NULL;
    if (len > 0) {
        result = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)jpeg);
    }
    free(jpeg);
    return result;
}

JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen2File(JNIEnv *env, jclass cls,
                                                                              jstring path) {
    if (path == NULL) return;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    unsigned char *jpeg = malloc(JPEG_CAP);
    int len = jpeg ? capture(jpeg) : -1;
    FILE *file = len > 0 ? fopen(name, "wb") : NULL;
    if (file) {
        fwrite(jpeg, 1, len, file);
        fclose(file);
    }
    free(jpeg);
    (*env)->ReleaseStringUTFChars(env, path, name);
}
