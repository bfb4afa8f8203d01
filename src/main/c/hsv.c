/*
 * Native half of yo.lib.skyeraser.cv.ColorKiller (library "hsv"): marks the pixels of a photo
 * that match a colour, writing the mask colour into a destination bitmap of the same size.
 *
 * Pixels are read and written through the Java Bitmap methods (getPixels/setPixels), not the
 * NDK bitmap API, so the same code runs on a device and on a desktop JVM.
 *
 * Thresholds are shared by all ColorKiller instances, as the editor has one at a time:
 * - RGB matching (processColor...) accepts a pixel when no channel differs by more than the
 *   composite threshold (0..100 from the slider, in channel steps 0..255);
 * - HSV matching around a colour (processHsvColors, processHsvPoints, processHsv without ranges)
 *   uses the hue, saturation and value deltas of updateThresholdValues (hue cyclic in degrees,
 *   saturation 0..1, value 0..255);
 * - processHsv uses the inclusive min/max ranges of updateHSVThresholds (hue 0..360, saturation
 *   and value 0..1) once they are set.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static float ourHueDelta = 70;
static float ourSaturationDelta = 0.15f;
static float ourValueDelta = 70;
static int ourCompositeThreshold = 50;
static int ourHasRanges = 0;
static float ourMin[3];
static float ourMax[3];

typedef struct {
    jobject bitmap;
    jintArray array;
    jint *pixels;
    int width;
    int height;
} Pixels;

/* Copies the bitmap's pixels into a Java int array pinned as p->pixels. */
static int readPixels(JNIEnv *env, jobject bitmap, Pixels *p) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    p->bitmap = bitmap;
    p->width = (*env)->CallIntMethod(env, bitmap, getWidth);
    p->height = (*env)->CallIntMethod(env, bitmap, getHeight);
    p->array = (*env)->NewIntArray(env, p->width * p->height);
    if (p->array == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, p->array, 0, p->width, 0, 0, p->width, p->height);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    p->pixels = (*env)->GetIntArrayElements(env, p->array, NULL);
    return p->pixels != NULL;
}

/* Unpins the array; with write set, stores it back into the bitmap first. */
static void releasePixels(JNIEnv *env, Pixels *p, int write) {
    if (p->pixels == NULL) {
        return;
    }
    (*env)->ReleaseIntArrayElements(env, p->array, p->pixels, 0);
    p->pixels = NULL;
    if (write && !(*env)->ExceptionCheck(env)) {
        jclass cls = (*env)->GetObjectClass(env, p->bitmap);
        jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
        (*env)->CallVoidMethod(env, p->bitmap, setPixels, p->array, 0, p->width, 0, 0, p->width, p->height);
    }
}

/* h in [0, 360), s and v in [0, 1]. */
static void toHsv(jint color, float *hsv) {
    float r = ((color >> 16) & 0xff) / 255.0f;
    float g = ((color >> 8) & 0xff) / 255.0f;
    float b = (color & 0xff) / 255.0f;
    float max = fmaxf(r, fmaxf(g, b));
    float min = fminf(r, fminf(g, b));
    float d = max - min;
    float h = 0;
    if (d > 0) {
        if (max == r) {
            h = 60 * fmodf((g - b) / d, 6);
        } else if (max == g) {
            h = 60 * ((b - r) / d + 2);
        } else {
            h = 60 * ((r - g) / d + 4);
        }
        if (h < 0) {
            h += 360;
        }
    }
    hsv[0] = h;
    hsv[1] = max > 0 ? d / max : 0;
    hsv[2] = max;
}

static int rgbMatches(jint a, jint b) {
    int dr = abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff));
    int dg = abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff));
    int db = abs((a & 0xff) - (b & 0xff));
    int d = dr > dg ? dr : dg;
    return (d > db ? d : db) <= ourCompositeThreshold;
}

static int hsvMatches(const float *pixel, const float *color) {
    float dh = fabsf(pixel[0] - color[0]);
    if (dh > 180) {
        dh = 360 - dh;
    }
    return dh <= ourHueDelta
            && fabsf(pixel[1] - color[1]) <= ourSaturationDelta
            && fabsf(pixel[2] - color[2]) * 255 <= ourValueDelta;
}

static int inRanges(const float *pixel) {
    int i;
    for (i = 0; i < 3; i++) {
        if (pixel[i] < ourMin[i] || pixel[i] > ourMax[i]) {
            return 0;
        }
    }
    return 1;
}

/* Whether pixel i is set in the exclude bitmap; without one (or past its end) nothing is. */
static int isExcluded(const Pixels *excl, int i) {
    return excl->pixels != NULL && i < excl->width * excl->height && excl->pixels[i] != 0;
}

/*
 * Marks every photo pixel that matches one of the colours (RGB or HSV matching) and is not set
 * in the exclude bitmap (may be NULL). dest keeps what it had elsewhere.
 */
static void markColors(JNIEnv *env, jobject image, jobject dest, jobject exclude,
                       const jint *colors, int count, int hsv, jint maskColor) {
    Pixels photo = {0}, mask = {0}, excl = {0};
    float *colorHsv = NULL;
    int i, k;
    if (!readPixels(env, image, &photo) || !readPixels(env, dest, &mask)
            || (exclude != NULL && !readPixels(env, exclude, &excl))) {
        goto done;
    }
    colorHsv = malloc(sizeof(float) * 3 * (count > 0 ? count : 1));
    for (k = 0; k < count; k++) {
        toHsv(colors[k], colorHsv + 3 * k);
    }
    for (i = 0; i < photo.width * photo.height && i < mask.width * mask.height; i++) {
        float pixelHsv[3];
        if (isExcluded(&excl, i)) {
            continue;
        }
        if (hsv) {
            toHsv(photo.pixels[i], pixelHsv);
        }
        for (k = 0; k < count; k++) {
            if (hsv ? hsvMatches(pixelHsv, colorHsv + 3 * k) : rgbMatches(photo.pixels[i], colors[k])) {
                mask.pixels[i] = maskColor;
                break;
            }
        }
    }
    free(colorHsv);
done:
    releasePixels(env, &excl, 0);
    releasePixels(env, &photo, 0);
    releasePixels(env, &mask, 1);
}

static void markColorArray(JNIEnv *env, jobject image, jobject dest, jintArray colors, int hsv, jint maskColor) {
    int count = (*env)->GetArrayLength(env, colors);
    jint *c = (*env)->GetIntArrayElements(env, colors, NULL);
    markColors(env, image, dest, NULL, c, count, hsv, maskColor);
    (*env)->ReleaseIntArrayElements(env, colors, c, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processColor(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jint c, jint w) {
    markColors(env, image, dest, NULL, &c, 1, 0, w);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processColors(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jintArray c, jint w) {
    markColorArray(env, image, dest, c, 0, w);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processColorExclusive(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jobject exclude, jint c, jint w) {
    markColors(env, image, dest, exclude, &c, 1, 0, w);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processHsvColors(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jintArray c, jint w) {
    markColorArray(env, image, dest, c, 1, w);
}

/* The colours under the given photo points (x column, y row); points off the photo are skipped. */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processHsvPoints(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jintArray x, jintArray y, jint w) {
    Pixels photo = {0};
    int n = (*env)->GetArrayLength(env, x);
    int i, count = 0;
    jint *xs, *ys, *colors;
    if (!readPixels(env, image, &photo)) {
        releasePixels(env, &photo, 0);
        return;
    }
    xs = (*env)->GetIntArrayElements(env, x, NULL);
    ys = (*env)->GetIntArrayElements(env, y, NULL);
    colors = malloc(sizeof(jint) * (n > 0 ? n : 1));
    for (i = 0; i < n; i++) {
        if (xs[i] >= 0 && xs[i] < photo.width && ys[i] >= 0 && ys[i] < photo.height) {
            colors[count++] = photo.pixels[ys[i] * photo.width + xs[i]];
        }
    }
    (*env)->ReleaseIntArrayElements(env, x, xs, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, y, ys, JNI_ABORT);
    releasePixels(env, &photo, 0);
    markColors(env, image, dest, NULL, colors, count, 1, w);
    free(colors);
}

/*
 * The magic wand over the whole photo (not only the connected area). ColorKiller passes the
 * seed's row first and its column second.
 */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processHsv(
        JNIEnv *env, jobject thiz, jobject image, jobject dest, jobject exclude, jint row, jint col, jint w) {
    Pixels photo = {0}, mask = {0}, excl = {0};
    float seed[3];
    int i;
    if (!readPixels(env, image, &photo) || !readPixels(env, dest, &mask)
            || (exclude != NULL && !readPixels(env, exclude, &excl))
            || row < 0 || row >= photo.height || col < 0 || col >= photo.width) {
        goto done;
    }
    toHsv(photo.pixels[row * photo.width + col], seed);
    for (i = 0; i < photo.width * photo.height && i < mask.width * mask.height; i++) {
        float pixelHsv[3];
        if (isExcluded(&excl, i)) {
            continue;
        }
        toHsv(photo.pixels[i], pixelHsv);
        if (ourHasRanges ? inRanges(pixelHsv) : hsvMatches(pixelHsv, seed)) {
            mask.pixels[i] = w;
        }
    }
done:
    releasePixels(env, &excl, 0);
    releasePixels(env, &photo, 0);
    releasePixels(env, &mask, 1);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateThresholdValues(
        JNIEnv *env, jobject thiz, jfloat h, jfloat s, jfloat v) {
    ourHueDelta = h;
    ourSaturationDelta = s;
    ourValueDelta = v;
}

/* A new composite threshold also drops the ranges, as ColorKiller does on its Java side. */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateCompositeThreshold(
        JNIEnv *env, jobject thiz, jint compositeThreshold) {
    ourCompositeThreshold = compositeThreshold;
    ourHasRanges = 0;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateHSVThresholds(
        JNIEnv *env, jobject thiz, jfloat minH, jfloat maxH, jfloat minS, jfloat maxS, jfloat minV, jfloat maxV) {
    ourMin[0] = minH;
    ourMax[0] = maxH;
    ourMin[1] = minS;
    ourMax[1] = maxS;
    ourMin[2] = minV;
    ourMax[2] = maxV;
    ourHasRanges = 1;
}
