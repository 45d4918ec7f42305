/*
 * Stand-in for the native game engine behind TengamiActivity. It draws nothing: it keeps the
 * save path from nativeOnCreate, appends one line per call it receives (the queries aside) to
 * engine.log in that folder, and answers the queries from its state and from files there
 * (task_<id> for a completed task, signed_out for an explicit sign-out).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_welsarix_tengamipackage_TengamiActivity_##name
#define ACTION_UP 1

static char s_savePath[4096];
static int s_isMainMenu;
static int s_isInitialised;

static void logCall(const char *format, ...)
{
	char path[4200];
	FILE *file;
	va_list args;
	if (!s_savePath[0])
	{
		return;
	}
	snprintf(path, sizeof path, "%s/engine.log", s_savePath);
	file = fopen(path, "a");
	if (!file)
	{
		return;
	}
	va_start(args, format);
	vfprintf(file, format, args);
	va_end(args);
	fputc('\n', file);
	fclose(file);
}

static int saveFileExists(const char *name)
{
	char path[4200];
	snprintf(path, sizeof path, "%s/%s", s_savePath, name);
	return s_savePath[0] && access(path, F_OK) == 0;
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnCreate)(JNIEnv *env, jclass cls, jstring content, jstring binary, jstring save)
{
	const char *contentPath = (*env)->GetStringUTFChars(env, content, NULL);
	const char *binaryFolder = (*env)->GetStringUTFChars(env, binary, NULL);
	const char *savePath = (*env)->GetStringUTFChars(env, save, NULL);
	snprintf(s_savePath, sizeof s_savePath, "%s", savePath);
	s_isMainMenu = 1;
	s_isInitialised = 0;
	logCall("nativeOnCreate %s %s %s", contentPath, binaryFolder, savePath);
	(*env)->ReleaseStringUTFChars(env, content, contentPath);
	(*env)->ReleaseStringUTFChars(env, binary, binaryFolder);
	(*env)->ReleaseStringUTFChars(env, save, savePath);
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnDestroy)(JNIEnv *env, jclass cls)
{
	logCall("nativeOnDestroy");
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnResume)(JNIEnv *env, jclass cls)
{
	logCall("nativeOnResume");
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnPause)(JNIEnv *env, jclass cls)
{
	logCall("nativeOnPause");
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeIsMainMenu)(JNIEnv *env, jclass cls)
{
	return s_isMainMenu ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnBackButtonPressed)(JNIEnv *env, jclass cls)
{
	s_isMainMenu = 1;
	logCall("nativeOnBackButtonPressed");
}

JNIEXPORT void JNICALL JNI_NAME(nativeOnTouch)(JNIEnv *env, jclass cls, jint pointerId, jint actionCode, jfloat x, jfloat y)
{
	if (actionCode == ACTION_UP)
	{
		s_isMainMenu = 0;
	}
	logCall("nativeOnTouch %d %d %.1f %.1f", pointerId, actionCode, x, y);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetSurface)(JNIEnv *env, jclass cls, jobject surface)
{
	logCall("nativeSetSurface %s", surface ? "surface" : "null");
}

JNIEXPORT void JNICALL JNI_NAME(nativeInitialiseEngine)(JNIEnv *env, jclass cls, jint width, jint height, jint glesVersion, jstring language)
{
	const char *languageCode = (*env)->GetStringUTFChars(env, language, NULL);
	logCall("nativeInitialiseEngine %d %d %d %s%s", width, height, glesVersion, languageCode, s_isInitialised ? " (already initialised)" : "");
	s_isInitialised = 1;
	(*env)->ReleaseStringUTFChars(env, language, languageCode);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	logCall("nativeSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL JNI_NAME(nativeReleaseEngine)(JNIEnv *env, jclass cls)
{
	s_isInitialised = 0;
	logCall("nativeReleaseEngine");
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeDidExplicitlySignOut)(JNIEnv *env, jclass cls)
{
	return saveFileExists("signed_out") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeIsTaskComplete)(JNIEnv *env, jclass cls, jint taskId)
{
	char name[32];
	snprintf(name, sizeof name, "task_%d", taskId);
	return saveFileExists(name) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_NAME(nativeDoFrame)(JNIEnv *env, jclass cls, jfloat dt)
{
	logCall("nativeDoFrame %f", dt);
}
