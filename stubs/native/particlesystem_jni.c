/*
 * Stand-in for the native particle renderer libparticlesystem_jni that NativeParticleRenderer loads (a
 * renderer, not rebuilt): it implements the renderer's native methods, keeps the state they set, and
 * draws nothing. Built by the pom with gcc against the JDK's JNI headers, for the machine it runs on.
 */
#include <jni.h>

#define MAX_TEXTURES 16
#define FN(name) Java_com_torvedor_talkbox_particlesystem_NativeParticleRenderer_##name

static struct {
    int initialized, width, height, touching, falling, emitting_count, falling_count;
    float touch_x, touch_y, accel_x, accel_y, emission_rate;
    int emitting[MAX_TEXTURES], falling_textures[MAX_TEXTURES];
    long frames;
} state;

static int copy_textures(JNIEnv *env, jintArray values, jint size, int *into) {
    jint n = size < MAX_TEXTURES ? size : MAX_TEXTURES;
    if (values == NULL || n <= 0) return 0;
    (*env)->GetIntArrayRegion(env, values, 0, n, (jint *) into);
    return n;
}

JNIEXPORT void JNICALL FN(onTouchDown)(JNIEnv *env, jobject self, jfloat x, jfloat y) { state.touching = 1; state.touch_x = x; state.touch_y = y; }
JNIEXPORT void JNICALL FN(onTouchMove)(JNIEnv *env, jobject self, jfloat x, jfloat y) { state.touch_x = x; state.touch_y = y; }
JNIEXPORT void JNICALL FN(onTouchUp)(JNIEnv *env, jobject self, jfloat x, jfloat y) { state.touching = 0; state.touch_x = x; state.touch_y = y; }
JNIEXPORT void JNICALL FN(cleanUp)(JNIEnv *env, jobject self) { state.initialized = 0; state.frames = 0; }
JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self) { state.initialized = 1; state.frames = 0; }
JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jobject self, jint width, jint height) { state.width = width; state.height = height; }
JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jobject self) { if (state.initialized) state.frames++; }
JNIEXPORT void JNICALL FN(setParticleAccel)(JNIEnv *env, jobject self, jfloat x, jfloat y) { state.accel_x = x; state.accel_y = y; }
JNIEXPORT void JNICALL FN(setParticleEmissionRateByVolume)(JNIEnv *env, jobject self, jfloat volume) { state.emission_rate = volume; }
JNIEXPORT void JNICALL FN(setIsEnableFallingAnimation)(JNIEnv *env, jobject self, jboolean enable) { state.falling = enable ? 1 : 0; }
JNIEXPORT void JNICALL FN(clearAnimation)(JNIEnv *env, jobject self) { state.emission_rate = 0; state.falling = 0; }
JNIEXPORT void JNICALL FN(setEmittingParticleTextures)(JNIEnv *env, jobject self, jintArray values, jint size) { state.emitting_count = copy_textures(env, values, size, state.emitting); }
JNIEXPORT void JNICALL FN(setFallingParticleTextures)(JNIEnv *env, jobject self, jintArray values, jint size) { state.falling_count = copy_textures(env, values, size, state.falling_textures); }
