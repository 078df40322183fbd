/*
 * Stand-in for the native renderer/tracker library DARO_plugin (OpenGL rendering, camera tracking,
 * model import), holding every native method of PluginActivity, PluginRenderer, FakeTracker and
 * SensorTracker. It draws nothing and sees no camera. It keeps what the Java side tells it:
 * the active environment, one view per environment (column-major 4x4 plus a scale, 17 floats) that
 * the gestures move, rotate and zoom, and each content's visibility and geometry. A tap hits every
 * visible content of the active environment (distance = content index).
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define MAX_ENV 32
#define MAX_CONTENT 64
#define OK(e, c) ((e) >= 0 && (e) < MAX_ENV && (c) >= 0 && (c) < MAX_CONTENT)

static float views[MAX_ENV][17];
static int activeEnv = 0;
static jlong nextHandle = 0;
static float nearClip = 1, farClip = 10000;
static int screenW = 1, screenH = 1;
static jboolean visible[MAX_ENV][MAX_CONTENT];
static float geometry[MAX_ENV][MAX_CONTENT][16];

static void identity(float *m) { memset(m, 0, 16 * sizeof(float)); m[0] = m[5] = m[10] = m[15] = 1; }
static void resetView(int env) { identity(views[env]); views[env][16] = 1; }
static void resetViews(void) { for (int e = 0; e < MAX_ENV; e++) resetView(e); activeEnv = 0; }

static jfloatArray toArray(JNIEnv *env, const float *v, int n) {
	jfloatArray a = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, a, 0, n, v);
	return a;
}

/* view = R(axis, angle) * view, the rotation part and the translation alike */
static void rotate(float *v, float x, float y, float z, double angle) {
	double l = sqrt(x * x + y * y + z * z);
	if (l == 0) return;
	x /= l; y /= l; z /= l;
	float c = cos(angle), s = sin(angle), t = 1 - c, r[16], out[16];
	identity(r);
	r[0] = t * x * x + c;     r[4] = t * x * y - s * z; r[8] = t * x * z + s * y;
	r[1] = t * x * y + s * z; r[5] = t * y * y + c;     r[9] = t * y * z - s * x;
	r[2] = t * x * z - s * y; r[6] = t * y * z + s * x; r[10] = t * z * z + c;
	for (int col = 0; col < 4; col++)
		for (int row = 0; row < 4; row++)
			out[col * 4 + row] = r[row] * v[col * 4] + r[4 + row] * v[col * 4 + 1] + r[8 + row] * v[col * 4 + 2] + r[12 + row] * v[col * 4 + 3];
	memcpy(v, out, sizeof(out));
}

static jfloatArray projection(JNIEnv *env) {
	float p[16], f = 1 / tan(M_PI / 6); /* 60 degrees vertical field of view */
	memset(p, 0, sizeof(p));
	p[0] = f * screenH / screenW; p[5] = f;
	p[10] = (farClip + nearClip) / (nearClip - farClip); p[11] = -1;
	p[14] = 2 * farClip * nearClip / (nearClip - farClip);
	return toArray(env, p, 16);
}

#define ACTIVITY(name) Java_uk_ac_alnerio_daro_plugin_gui_PluginActivity_##name
#define RENDERER(name) Java_uk_ac_alnerio_daro_plugin_renderer_PluginRenderer_##name
#define FAKE(name) Java_uk_ac_alnerio_daro_plugin_tracker_FakeTracker_##name
#define SENSOR(name) Java_uk_ac_alnerio_daro_plugin_tracker_SensorTracker_##name

/* PluginActivity */
JNIEXPORT void JNICALL ACTIVITY(updateContent)(JNIEnv *env, jobject o, jobject cm, jint w, jint h) {}
JNIEXPORT void JNICALL ACTIVITY(initApplicationNative)(JNIEnv *env, jobject o, jobject cm, jint w, jint h, jboolean oes) {
	screenW = w > 0 ? w : 1; screenH = h > 0 ? h : 1;
	memset(visible, 0, sizeof(visible));
	for (int e = 0; e < MAX_ENV; e++) for (int c = 0; c < MAX_CONTENT; c++) identity(geometry[e][c]);
}
JNIEXPORT void JNICALL ACTIVITY(deinitApplicationNative)(JNIEnv *env, jobject o) {}
JNIEXPORT jboolean JNICALL ACTIVITY(setNativeTracker)(JNIEnv *env, jobject o, jlong t) { return t != 0; }
JNIEXPORT jboolean JNICALL ACTIVITY(activateFlash)(JNIEnv *env, jobject o, jboolean on) { return JNI_TRUE; }
JNIEXPORT void JNICALL ACTIVITY(setActivityPortraitMode)(JNIEnv *env, jobject o, jboolean p) {}
JNIEXPORT jfloat JNICALL ACTIVITY(isTapOnScreenInsideContent)(JNIEnv *env, jobject o, jint e, jint c, jfloat x, jfloat y) {
	return OK(e, c) && e == activeEnv && visible[e][c] ? (jfloat) c : -1;
}

/* PluginRenderer */
JNIEXPORT void JNICALL RENDERER(initRendering)(JNIEnv *env, jobject o, jboolean oes) {}
JNIEXPORT void JNICALL RENDERER(updateRendering)(JNIEnv *env, jobject o, jint w, jint h) { if (w > 0 && h > 0) { screenW = w; screenH = h; } }
JNIEXPORT jint JNICALL RENDERER(getTextureID)(JNIEnv *env, jobject o, jint e, jint c) { return 1 + e * MAX_CONTENT + c; }
JNIEXPORT void JNICALL RENDERER(setHighlighting)(JNIEnv *env, jobject o, jstring re, jfloatArray color, jintArray index) {}
JNIEXPORT void JNICALL RENDERER(clearHighlighting)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL RENDERER(setSurfaceDimensions)(JNIEnv *env, jobject o, jint e, jint c, jfloat w, jfloat h, jfloatArray m) {}
JNIEXPORT void JNICALL RENDERER(setContentVisibility)(JNIEnv *env, jobject o, jint e, jint c, jboolean v) { if (OK(e, c)) visible[e][c] = v; }
JNIEXPORT void JNICALL RENDERER(setContentGeometry)(JNIEnv *env, jobject o, jint e, jint c, jfloatArray m) {
	if (OK(e, c) && m != NULL && (*env)->GetArrayLength(env, m) >= 16) (*env)->GetFloatArrayRegion(env, m, 0, 16, geometry[e][c]);
}
JNIEXPORT jboolean JNICALL RENDERER(isTracking)(JNIEnv *env, jobject o, jint e, jint c) { return OK(e, c) && e == activeEnv && visible[e][c]; }
JNIEXPORT void JNICALL RENDERER(createGLTextureNative)(JNIEnv *env, jobject o, jobject texture) {}
JNIEXPORT void JNICALL RENDERER(collectTextureGarbage)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL RENDERER(renderFrame)(JNIEnv *env, jobject o) {}

/* FakeTracker: free navigation, the views above */
JNIEXPORT jlong JNICALL FAKE(createNativeTracker)(JNIEnv *env, jclass c) { resetViews(); return ++nextHandle; }
JNIEXPORT void JNICALL FAKE(destroy)(JNIEnv *env, jobject o) {}
JNIEXPORT jint JNICALL FAKE(loadNative)(JNIEnv *env, jobject o, jobject cm) { return 0; }
JNIEXPORT void JNICALL FAKE(unloadNative)(JNIEnv *env, jobject o) {}
JNIEXPORT jint JNICALL FAKE(initNative)(JNIEnv *env, jobject o, jfloat n, jfloat f, jfloat offset, jboolean scale) { nearClip = n; farClip = f; return 1; }
JNIEXPORT void JNICALL FAKE(deinitNative)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL FAKE(collectTextureGarbage)(JNIEnv *env, jobject o) {}
static void setView(JNIEnv *env, jint e, jfloatArray pos, jfloatArray rot, float scale) {
	if (!OK(e, 0)) return;
	float p[3] = {0, 0, 0}, r[3] = {0, 0, 0};
	if (pos != NULL) (*env)->GetFloatArrayRegion(env, pos, 0, 3, p);
	if (rot != NULL) (*env)->GetFloatArrayRegion(env, rot, 0, 3, r);
	resetView(e); /* rotations in radians about x, y and z, then the position */
	rotate(views[e], 1, 0, 0, r[0]); rotate(views[e], 0, 1, 0, r[1]); rotate(views[e], 0, 0, 1, r[2]);
	views[e][12] = p[0]; views[e][13] = p[1]; views[e][14] = p[2]; views[e][16] = scale;
}
JNIEXPORT void JNICALL FAKE(setEnvView__I_3F_3F)(JNIEnv *env, jobject o, jint e, jfloatArray pos, jfloatArray rot) { setView(env, e, pos, rot, 1); }
JNIEXPORT void JNICALL FAKE(setEnvView__I_3F_3FF)(JNIEnv *env, jobject o, jint e, jfloatArray pos, jfloatArray rot, jfloat s) { setView(env, e, pos, rot, s); }
JNIEXPORT jfloatArray JNICALL FAKE(getEnvView)(JNIEnv *env, jobject o, jint e) { return OK(e, 0) ? toArray(env, views[e], 17) : NULL; }
JNIEXPORT jboolean JNICALL FAKE(isEnvTracked)(JNIEnv *env, jobject o, jint e) { return e == activeEnv; }
JNIEXPORT jfloatArray JNICALL FAKE(rotateEnvView)(JNIEnv *env, jobject o, jint e, jfloat x, jfloat y, jfloat z, jdouble a) {
	if (!OK(e, 0)) return NULL;
	rotate(views[e], x, y, z, a);
	return toArray(env, views[e], 17);
}
JNIEXPORT void JNICALL FAKE(moveEnvView)(JNIEnv *env, jobject o, jint e, jfloat x, jfloat y) { if (OK(e, 0)) { views[e][12] += x; views[e][13] += y; } }
JNIEXPORT jfloat JNICALL FAKE(zoomEnvView)(JNIEnv *env, jobject o, jint e, jdouble r) { return OK(e, 0) ? (views[e][16] *= r) : 0; }
JNIEXPORT void JNICALL FAKE(resetEnvView)(JNIEnv *env, jobject o, jint e) { if (OK(e, 0)) resetView(e); }
JNIEXPORT jfloatArray JNICALL FAKE(getProjectionMatrix)(JNIEnv *env, jobject o) { return projection(env); }
JNIEXPORT void JNICALL FAKE(updateTarget)(JNIEnv *env, jobject o, jint i, jint j) {}
JNIEXPORT jint JNICALL FAKE(getActiveEnv)(JNIEnv *env, jobject o) { return activeEnv; }
JNIEXPORT void JNICALL FAKE(setActiveEnv)(JNIEnv *env, jobject o, jint e) { if (OK(e, 0)) activeEnv = e; }
JNIEXPORT void JNICALL FAKE(setEnvContent)(JNIEnv *env, jobject o, jint e, jint type, jfloatArray box) {}

/* SensorTracker: no sensors here; every environment sits untracked at the origin */
JNIEXPORT jlong JNICALL SENSOR(createNativeTracker)(JNIEnv *env, jclass c) { return ++nextHandle; }
JNIEXPORT void JNICALL SENSOR(destroy)(JNIEnv *env, jobject o) {}
JNIEXPORT jint JNICALL SENSOR(loadNative)(JNIEnv *env, jobject o, jobject cm, jobjectArray targets) { return 0; }
JNIEXPORT void JNICALL SENSOR(unloadNative)(JNIEnv *env, jobject o) {}
JNIEXPORT jint JNICALL SENSOR(initNative)(JNIEnv *env, jobject o, jfloat n, jfloat f) { return 1; }
JNIEXPORT void JNICALL SENSOR(deinitNative)(JNIEnv *env, jobject o) {}
JNIEXPORT jfloatArray JNICALL SENSOR(getEnvView)(JNIEnv *env, jobject o, jint e) {
	float v[17];
	identity(v); v[16] = 1;
	return toArray(env, v, 17);
}
JNIEXPORT jfloatArray JNICALL SENSOR(getProjectionMatrix)(JNIEnv *env, jobject o) { return projection(env); }
JNIEXPORT jboolean JNICALL SENSOR(isEnvTracked)(JNIEnv *env, jobject o, jint e) { return JNI_FALSE; }
