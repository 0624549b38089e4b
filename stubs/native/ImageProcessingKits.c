/*
 * Stand-in for garvenor's native library ImageProcessingKits (libImageProcessingKits.so), which
 * cannot be had. It serves the natives of oldkits.AlphaMagicBrush and oldkits.ImageBlender and
 * works plainly on the ARGB int buffers it is handed (row by row, as OpencvUtil makes them):
 * - AlphaMagicBrush keeps one alpha matte over the base image; painting sets the alpha within the
 *   brush radius (255, or 0 with the clear flag), saving pushes the matte, undo pops it back.
 *   The matte image shows the base where the matte is opaque and the base under the overlay,
 *   laid on at addAlpha, where it is not.
 * - ImageBlender lays the blend image (scaled, rotated and moved) on the base and combines the
 *   two pixel by pixel in the chosen blend mode, weighted by the blend alpha.
 * Images come back at the sizes the Java side reads them; nothing is drawn beyond that.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define A(p) (((unsigned int)(p) >> 24) & 0xff)
#define R(p) (((p) >> 16) & 0xff)
#define G(p) (((p) >> 8) & 0xff)
#define B(p) ((p) & 0xff)
#define ARGB(a, r, g, b) ((jint)(((unsigned int)(a) << 24) | ((r) << 16) | ((g) << 8) | (b)))
#define GREY(v) ARGB(255, (v), (v), (v))

static jint *copyIn(JNIEnv *env, jintArray array, int count) {
    jint *buff = malloc(sizeof(jint) * (count > 0 ? count : 1));
    (*env)->GetIntArrayRegion(env, array, 0, count, buff);
    return buff;
}

static jintArray copyOut(JNIEnv *env, const jint *buff, int count) {
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, buff);
    return array;
}

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static int mix(int from, int to, int weight) {
    return (from * (255 - weight) + to * weight) / 255;
}

/* ------------------------------ AlphaMagicBrush ------------------------------ */

static int mWidth, mHeight, mRadius = 10, mClear, mAddAlpha;
static jint *mBase, *mOverlay;
static unsigned char *mAlpha, *mSaved;
static unsigned char **mUndo;
static int mUndoCount;

static void releaseBrush(void) {
    int i;
    for (i = 0; i < mUndoCount; i++) free(mUndo[i]);
    free(mUndo); free(mBase); free(mOverlay); free(mAlpha); free(mSaved);
    mUndo = NULL; mBase = mOverlay = NULL; mAlpha = mSaved = NULL;
    mUndoCount = 0; mWidth = mHeight = 0;
}

static jintArray matteImage(JNIEnv *env) {
    int i, n = mWidth * mHeight;
    jint *out;
    jintArray result;
    if (mAlpha == NULL) return NULL;
    out = malloc(sizeof(jint) * n);
    for (i = 0; i < n; i++) {
        jint b = mBase[i], o = mOverlay[i];
        int r = mix(R(b), R(o), mAddAlpha), g = mix(G(b), G(o), mAddAlpha), bl = mix(B(b), B(o), mAddAlpha);
        out[i] = ARGB(255, mix(r, R(b), mAlpha[i]), mix(g, G(b), mAlpha[i]), mix(bl, B(b), mAlpha[i]));
    }
    result = copyOut(env, out, n);
    free(out);
    return result;
}

static jintArray greyImage(JNIEnv *env, const unsigned char *values, const unsigned char *minus) {
    int i, n = mWidth * mHeight;
    jint *out;
    jintArray result;
    if (values == NULL) return NULL;
    out = malloc(sizeof(jint) * n);
    for (i = 0; i < n; i++) out[i] = GREY(minus == NULL ? values[i] : abs(values[i] - minus[i]));
    result = copyOut(env, out, n);
    free(out);
    return result;
}

static jintArray initBrush(JNIEnv *env, jint w, jint h, jintArray base, jintArray alpha, jintArray overlay, jint addAlpha) {
    int i, n = w * h;
    releaseBrush();
    mWidth = w; mHeight = h; mAddAlpha = clamp(addAlpha);
    mBase = copyIn(env, base, n);
    mOverlay = copyIn(env, overlay, n);
    mAlpha = malloc(n);
    if (alpha != NULL) {
        jint *grey = copyIn(env, alpha, n);
        for (i = 0; i < n; i++) mAlpha[i] = R(grey[i]);
        free(grey);
    } else {
        for (i = 0; i < n; i++) mAlpha[i] = A(mBase[i]);
    }
    mSaved = malloc(n);
    memcpy(mSaved, mAlpha, n);
    return matteImage(env);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_initAlphaMagicBrushNative__II_3I_3II(
        JNIEnv *env, jclass cls, jint w, jint h, jintArray base, jintArray overlay, jint addAlpha) {
    return initBrush(env, w, h, base, NULL, overlay, addAlpha);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_initAlphaMagicBrushNative__II_3I_3I_3II(
        JNIEnv *env, jclass cls, jint w, jint h, jintArray base, jintArray alpha, jintArray overlay, jint addAlpha) {
    return initBrush(env, w, h, base, alpha, overlay, addAlpha);
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_releaseAlphaMagicBrushNative(JNIEnv *env, jclass cls) {
    releaseBrush();
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_setRadiusNative(JNIEnv *env, jclass cls, jint radius) {
    mRadius = radius;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_setClearBrushFlagNative(JNIEnv *env, jclass cls, jint flag) {
    mClear = flag;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_paintingAlphaNative(JNIEnv *env, jclass cls, jint px, jint py) {
    int x, y;
    if (mAlpha == NULL) return;
    for (y = py - mRadius; y <= py + mRadius; y++) {
        for (x = px - mRadius; x <= px + mRadius; x++) {
            if (x < 0 || y < 0 || x >= mWidth || y >= mHeight) continue;
            if ((x - px) * (x - px) + (y - py) * (y - py) > mRadius * mRadius) continue;
            mAlpha[y * mWidth + x] = mClear ? 0 : 255;
        }
    }
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_pushCurrentMatInBufferNative(JNIEnv *env, jclass cls) {
    int n = mWidth * mHeight;
    if (mAlpha == NULL) return;
    mUndo = realloc(mUndo, sizeof(unsigned char *) * (mUndoCount + 1));
    mUndo[mUndoCount] = malloc(n);
    memcpy(mUndo[mUndoCount++], mAlpha, n);
    memcpy(mSaved, mAlpha, n);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_undoNative(JNIEnv *env, jclass cls) {
    int n = mWidth * mHeight;
    if (mUndoCount == 0) return NULL;
    mUndoCount--;
    memcpy(mAlpha, mUndo[mUndoCount], n);
    free(mUndo[mUndoCount]);
    memcpy(mSaved, mAlpha, n);
    return matteImage(env);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_getMatteMatNative(JNIEnv *env, jclass cls) {
    return matteImage(env);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_getMatteAlphaMatNative(JNIEnv *env, jclass cls) {
    return greyImage(env, mAlpha, NULL);
}

/* the alpha changed since the last save or undo, as grey */
JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_AlphaMagicBrush_getChangingAlphaMatNative(JNIEnv *env, jclass cls) {
    return greyImage(env, mAlpha, mSaved);
}

/* ------------------------------ ImageBlender ------------------------------ */

static int bWidth, bHeight, lWidth, lHeight, bMode;
static jint *bBase, *bBlend;
static unsigned char *bAlpha, *bCopiedAlpha;
static float bFitScale = 1, bScale = 1, bAngle;
static int bTx, bTy;

static int burn(int b, int s) { return s == 0 ? 0 : 255 - clamp((255 - b) * 255 / s); }
static int dodge(int b, int s) { return s == 255 ? 255 : clamp(b * 255 / (255 - s)); }
static int overlayOf(int b, int s) { return b < 128 ? 2 * b * s / 255 : 255 - 2 * (255 - b) * (255 - s) / 255; }

/* modes in the order of ImageBlender's mode methods: normal 0 ... exclusion 16 */
static int blendChannel(int mode, int b, int s) {
    switch (mode) {
        case 1: return b < s ? b : s;
        case 2: return b > s ? b : s;
        case 3: return b * s / 255;
        case 4: return burn(b, s);
        case 5: return clamp(b + s - 255);
        case 6: return 255 - (255 - b) * (255 - s) / 255;
        case 7: return dodge(b, s);
        case 8: return clamp(b + s);
        case 9: return overlayOf(b, s);
        case 10: return clamp(((255 - 2 * s) * b * b / 255 + 2 * s * b) / 255);
        case 11: return overlayOf(s, b);
        case 12: return s < 128 ? burn(b, 2 * s) : dodge(b, 2 * (s - 128));
        case 13: return clamp(b + 2 * s - 255);
        case 14: return s < 128 ? (b < 2 * s ? b : 2 * s) : (b > 2 * (s - 128) ? b : 2 * (s - 128));
        case 15: return abs(b - s);
        case 16: return b + s - 2 * b * s / 255;
        default: return s;
    }
}

/* the base pixel with the blend pixel combined over it in the mode, weighted by alpha */
static jint blendPixel(int mode, jint b, jint s, int alpha) {
    return ARGB(A(b), mix(R(b), blendChannel(mode, R(b), R(s)), alpha),
            mix(G(b), blendChannel(mode, G(b), G(s)), alpha), mix(B(b), blendChannel(mode, B(b), B(s)), alpha));
}

/* base position of blend pixel (u, v): the blend's centre sits at the base centre moved by the translation */
static void blendToBase(float u, float v, int *x, int *y) {
    float r = bAngle * (float) M_PI / 180, dx = (u - lWidth / 2.0f) * bScale, dy = (v - lHeight / 2.0f) * bScale;
    *x = (int) floorf(bWidth / 2.0f + bTx + dx * cosf(r) - dy * sinf(r));
    *y = (int) floorf(bHeight / 2.0f + bTy + dx * sinf(r) + dy * cosf(r));
}

static void baseToBlend(float x, float y, int *u, int *v) {
    float r = -bAngle * (float) M_PI / 180, dx = x - bWidth / 2.0f - bTx, dy = y - bHeight / 2.0f - bTy;
    *u = (int) floorf(lWidth / 2.0f + (dx * cosf(r) - dy * sinf(r)) / bScale);
    *v = (int) floorf(lHeight / 2.0f + (dx * sinf(r) + dy * cosf(r)) / bScale);
}

static jintArray intImage(JNIEnv *env, jint *out, int n) {
    jintArray result = copyOut(env, out, n);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_initBaseNative(JNIEnv *env, jclass cls, jint w, jint h, jintArray base) {
    free(bBase);
    bWidth = w; bHeight = h;
    bBase = copyIn(env, base, w * h);
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_initBlendNative(JNIEnv *env, jclass cls, jint w, jint h, jintArray blend, jfloat fitScale) {
    int i, n = w * h;
    free(bBlend); free(bAlpha); free(bCopiedAlpha);
    lWidth = w; lHeight = h;
    bBlend = copyIn(env, blend, n);
    bAlpha = malloc(n);
    bCopiedAlpha = malloc(n);
    for (i = 0; i < n; i++) bAlpha[i] = bCopiedAlpha[i] = A(bBlend[i]);
    bFitScale = bScale = fitScale > 0 ? fitScale : 1;
    bAngle = 0; bTx = bTy = 0;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_blenderScaleNative(JNIEnv *env, jclass cls, jfloat totalScale) {
    if (totalScale > 0) bScale = bFitScale * totalScale;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_blenderRotateNative(JNIEnv *env, jclass cls, jfloat totalAngle) {
    bAngle = totalAngle;
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_blenderTranslateNative(JNIEnv *env, jclass cls, jint x, jint y) {
    bTx = x; bTy = y;
}

/* the alpha image's grey (red channel) becomes the blend alpha */
JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_copyBlendAlpha(JNIEnv *env, jclass cls, jintArray alpha) {
    int i, n = lWidth * lHeight;
    jint *grey;
    if (bAlpha == NULL) return;
    grey = copyIn(env, alpha, n);
    for (i = 0; i < n; i++) bAlpha[i] = bCopiedAlpha[i] = R(grey[i]);
    free(grey);
}

/* the copied alpha, weighted by the alpha image's grey */
JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_changingBlendAlphaNative(JNIEnv *env, jclass cls, jintArray alpha) {
    int i, n = lWidth * lHeight;
    jint *grey;
    if (bAlpha == NULL) return;
    grey = copyIn(env, alpha, n);
    for (i = 0; i < n; i++) bAlpha[i] = bCopiedAlpha[i] * R(grey[i]) / 255;
    free(grey);
}

JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_releaseParameterNative(JNIEnv *env, jclass cls) {
    free(bBase); free(bBlend); free(bAlpha); free(bCopiedAlpha);
    bBase = bBlend = NULL; bAlpha = bCopiedAlpha = NULL;
    bWidth = bHeight = lWidth = lHeight = 0;
}

#define MODE(name, value) JNIEXPORT void JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_##name(JNIEnv *env, jclass cls) { bMode = value; }
MODE(normalNative, 0) MODE(darkenNative, 1) MODE(lightenNative, 2) MODE(mltiplyNative, 3)
MODE(colorBurnNative, 4) MODE(linerBurnNative, 5) MODE(screenNative, 6) MODE(colorDodgeNative, 7)
MODE(linearDodgeNative, 8) MODE(overlayNative, 9) MODE(softLightNative, 10) MODE(hardLightNative, 11)
MODE(vivdLightNative, 12) MODE(linearLightNative, 13) MODE(pinLightNative, 14) MODE(differenceNative, 15)
MODE(exclusionNative, 16)

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlendAlphaImageNative(JNIEnv *env, jclass cls) {
    int i, n = lWidth * lHeight;
    jint *out;
    if (bAlpha == NULL) return NULL;
    out = malloc(sizeof(jint) * n);
    for (i = 0; i < n; i++) out[i] = GREY(bAlpha[i]);
    return intImage(env, out, n);
}

/* the base with the placed blend combined over it, at the base size */
JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getShowImageNative(JNIEnv *env, jclass cls) {
    int x, y, u, v, n = bWidth * bHeight;
    jint *out;
    if (bBase == NULL) return NULL;
    out = malloc(sizeof(jint) * n);
    memcpy(out, bBase, sizeof(jint) * n);
    if (bBlend != NULL) {
        for (y = 0; y < bHeight; y++) {
            for (x = 0; x < bWidth; x++) {
                baseToBlend(x + 0.5f, y + 0.5f, &u, &v);
                if (u < 0 || v < 0 || u >= lWidth || v >= lHeight) continue;
                out[y * bWidth + x] = blendPixel(bMode, bBase[y * bWidth + x], bBlend[v * lWidth + u], bAlpha[v * lWidth + u]);
            }
        }
    }
    return intImage(env, out, n);
}

/* what = 0: the blended pixels with their alpha; 1: opaque; 2: the alpha as grey. Blend size;
   blend pixels outside the base are left transparent. */
static jintArray blendResult(JNIEnv *env, int what) {
    int u, v, x, y, n = lWidth * lHeight;
    jint *out;
    if (bBase == NULL || bBlend == NULL) return NULL;
    out = calloc(n > 0 ? n : 1, sizeof(jint));
    for (v = 0; v < lHeight; v++) {
        for (u = 0; u < lWidth; u++) {
            int i = v * lWidth + u, alpha = bAlpha[i];
            jint pixel;
            blendToBase(u + 0.5f, v + 0.5f, &x, &y);
            if (x < 0 || y < 0 || x >= bWidth || y >= bHeight) {
                if (what == 1) out[i] = ARGB(255, 0, 0, 0);
                continue;
            }
            pixel = blendPixel(bMode, bBase[y * bWidth + x], bBlend[i], 255);
            out[i] = what == 2 ? GREY(alpha) : (what == 1 ? (pixel | (jint) 0xff000000) : ARGB(alpha, R(pixel), G(pixel), B(pixel)));
        }
    }
    return intImage(env, out, n);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlendResultImageNative(JNIEnv *env, jclass cls) {
    return blendResult(env, 0);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlendResultRGBImageNative(JNIEnv *env, jclass cls) {
    return blendResult(env, 1);
}

JNIEXPORT jintArray JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlendResultAplhaImageNative(JNIEnv *env, jclass cls) {
    return blendResult(env, 2);
}

JNIEXPORT jfloat JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlenderScaleNative(JNIEnv *env, jclass cls) {
    return bScale;
}

JNIEXPORT jint JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlenderTranslateXNative(JNIEnv *env, jclass cls) {
    return bTx;
}

JNIEXPORT jint JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getBlenderTranslateYNative(JNIEnv *env, jclass cls) {
    return bTy;
}

/* the blend, stretched over the base, combined with it in mode type by its own alpha; base size */
JNIEXPORT jobject JNICALL Java_com_garvenor_imageprocessingkit_oldkits_ImageBlender_getHQBlend(JNIEnv *env, jclass cls, jobject base, jobject blend, jint type) {
    jclass pkg = (*env)->GetObjectClass(env, base);
    jfieldID fw = (*env)->GetFieldID(env, pkg, "width", "I"), fh = (*env)->GetFieldID(env, pkg, "height", "I");
    jfieldID fp = (*env)->GetFieldID(env, pkg, "pixels", "[I");
    int w = (*env)->GetIntField(env, base, fw), h = (*env)->GetIntField(env, base, fh);
    int sw = (*env)->GetIntField(env, blend, fw), sh = (*env)->GetIntField(env, blend, fh), x, y;
    jint *b = copyIn(env, (*env)->GetObjectField(env, base, fp), w * h);
    jint *s = copyIn(env, (*env)->GetObjectField(env, blend, fp), sw * sh);
    jobject result = (*env)->AllocObject(env, pkg);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            jint sp = s[(y * sh / h) * sw + x * sw / w];
            b[y * w + x] = blendPixel(type, b[y * w + x], sp, A(sp));
        }
    }
    (*env)->SetIntField(env, result, fw, w);
    (*env)->SetIntField(env, result, fh, h);
    (*env)->SetObjectField(env, result, fp, copyOut(env, b, w * h));
    free(b); free(s);
    return result;
}
