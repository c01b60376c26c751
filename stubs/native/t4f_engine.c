/*
 * Stand-in for the game's native engine, libT4FEngine (the C++/Lua engine, which cannot be had
 * here). It holds every Java native method of the project. Each call is kept, as
 * "Class.method(arg, ...)", in a log that com.minelor.engine.stub.EngineCalls.take() hands back
 * and clears. Each returns a neutral value (false), except TextInput.jniChangeCharacter, which
 * accepts every edit.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char *call_log = NULL;
static size_t log_length = 0;

/* strings made for the call being recorded on this thread, freed once it is recorded */
static __thread char *made[8];
static __thread int made_count = 0;

static const char *keep(char *s)
{
	made[made_count++] = s;
	return s;
}

static const char *str(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return keep(copy);
}

static const char *bytes(JNIEnv *env, jbyteArray a)
{
	char *text = NULL;
	if (a == NULL)
		return "null";
	asprintf(&text, "<%d bytes>", (int) (*env)->GetArrayLength(env, a));
	return keep(text);
}

static const char *obj(JNIEnv *env, jobject o)
{
	return o == NULL ? "null" : "<object>";
}

static void record(const char *format, ...)
{
	char *line = NULL;
	va_list args;
	va_start(args, format);
	vasprintf(&line, format, args);
	va_end(args);
	while (made_count > 0)
		free(made[--made_count]);
	pthread_mutex_lock(&log_lock);
	size_t n = strlen(line);
	call_log = realloc(call_log, log_length + n + 2);
	memcpy(call_log + log_length, line, n);
	log_length += n;
	call_log[log_length++] = '\n';
	call_log[log_length] = '\0';
	pthread_mutex_unlock(&log_lock);
	free(line);
}

#define S(s) str(env, s)
#define B(b) ((b) ? "true" : "false")
#define BYTES(a) bytes(env, a)
#define OBJ(o) obj(env, o)

/* EngineCalls.take(): the calls recorded since the last take, one per line */
JNIEXPORT jstring JNICALL Java_com_minelor_engine_stub_EngineCalls_take(JNIEnv *env, jclass self)
{
	pthread_mutex_lock(&log_lock);
	jstring calls = (*env)->NewStringUTF(env, call_log == NULL ? "" : call_log);
	log_length = 0;
	if (call_log != NULL)
		call_log[0] = '\0';
	pthread_mutex_unlock(&log_lock);
	return calls;
}

JNIEXPORT jboolean JNICALL Java_com_minelor_engine_GameActivity_IsConfigExists(JNIEnv *env, jobject self)
{
	record("GameActivity.IsConfigExists()");
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_minelor_engine_GameActivity_IsConfigDebug(JNIEnv *env, jobject self, jstring a)
{
	record("GameActivity.IsConfigDebug(%s)", S(a));
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GameActivity_setAssetManager(JNIEnv *env, jobject self, jobject a)
{
	record("GameActivity.setAssetManager(%s)", OBJ(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GamePlatformExt_00024StaticGameHelper_nativeLoginEnd(JNIEnv *env, jobject self, jstring a)
{
	record("StaticGameHelper.nativeLoginEnd(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GamePlatformExt_00024StaticGameHelper_nativeLogoutEnd(JNIEnv *env, jobject self)
{
	record("StaticGameHelper.nativeLogoutEnd()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GamePlatformExt_00024StaticGameHelper_nativeChargeEnd(JNIEnv *env, jobject self, jstring a)
{
	record("StaticGameHelper.nativeChargeEnd(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GamePlatformExt_00024StaticGameHelper_nativeShareEnd(JNIEnv *env, jobject self, jboolean a)
{
	record("StaticGameHelper.nativeShareEnd(%s)", B(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_GamePlatformExt_00024StaticGameHelper_nativeSetProductPrice(JNIEnv *env, jobject self, jstring a)
{
	record("StaticGameHelper.nativeSetProductPrice(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_bugly_BuglyInterface_initJNI(JNIEnv *env, jobject self)
{
	record("BuglyInterface.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_bugly_BuglyInterface_releaseJNI(JNIEnv *env, jobject self)
{
	record("BuglyInterface.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_helpshift_HelpshiftInterface_initJNI(JNIEnv *env, jobject self)
{
	record("HelpshiftInterface.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_helpshift_HelpshiftInterface_releaseJNI(JNIEnv *env, jobject self)
{
	record("HelpshiftInterface.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_audio_AudioEngine_initJNI(JNIEnv *env, jobject self)
{
	record("AudioEngine.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_audio_AudioEngine_releaseJNI(JNIEnv *env, jobject self)
{
	record("AudioEngine.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_audio_AudioEngine_onBackgroundMusicComp(JNIEnv *env, jobject self)
{
	record("AudioEngine.onBackgroundMusicComp()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_callLuaOnResume(JNIEnv *env, jobject self)
{
	record("CommonUtils.callLuaOnResume()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_callLuaOnPause(JNIEnv *env, jobject self)
{
	record("CommonUtils.callLuaOnPause()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_releaseJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_initJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_initSysmailJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.initSysmailJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_releaseSysmailJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.releaseSysmailJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_initWebviewJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.initWebviewJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_callLuaHandleWebViewURL(JNIEnv *env, jobject self, jstring a)
{
	record("CommonUtils.callLuaHandleWebViewURL(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_initAvatarJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.initAvatarJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_releaseAvatarJNI(JNIEnv *env, jobject self)
{
	record("CommonUtils.releaseAvatarJNI()");
}

JNIEXPORT jboolean JNICALL Java_com_minelor_engine_utils_common_CommonUtils_backKeyPressed(JNIEnv *env, jobject self)
{
	record("CommonUtils.backKeyPressed()");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_onCustomEngineEvent(JNIEnv *env, jobject self, jstring a, jstring b)
{
	record("CommonUtils.onCustomEngineEvent(%s, %s)", S(a), S(b));
}

JNIEXPORT jboolean JNICALL Java_com_minelor_engine_utils_common_CommonUtils_useProductionTrackMode(JNIEnv *env, jobject self)
{
	record("CommonUtils.useProductionTrackMode()");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_setGameName(JNIEnv *env, jobject self, jstring a)
{
	record("CommonUtils.setGameName(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_restartGame(JNIEnv *env, jobject self)
{
	record("CommonUtils.restartGame()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_setGCMToken(JNIEnv *env, jobject self, jstring a)
{
	record("CommonUtils.setGCMToken(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_setGameOrientation(JNIEnv *env, jobject self, jint a)
{
	record("CommonUtils.setGameOrientation(%d)", (int) a);
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_callLuaOnAlertViewCanceled(JNIEnv *env, jobject self, jint a)
{
	record("CommonUtils.callLuaOnAlertViewCanceled(%d)", (int) a);
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_onLocalPhotoJNI(JNIEnv *env, jobject self, jstring a)
{
	record("CommonUtils.onLocalPhotoJNI(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_common_CommonUtils_onTakePhotoJNI(JNIEnv *env, jobject self, jstring a)
{
	record("CommonUtils.onTakePhotoJNI(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_gl_GL2JNILib_createView(JNIEnv *env, jobject self)
{
	record("GL2JNILib.createView()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_gl_GL2JNILib_setupPaths(JNIEnv *env, jobject self)
{
	record("GL2JNILib.setupPaths()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_gl_GL2JNILib_accelerometerEvent(JNIEnv *env, jobject self, jfloat a, jfloat b, jfloat c)
{
	record("GL2JNILib.accelerometerEvent(%g, %g, %g)", (double) a, (double) b, (double) c);
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_initJNI(JNIEnv *env, jobject self)
{
	record("TextInput.initJNI()");
}

JNIEXPORT jboolean JNICALL Java_com_minelor_engine_utils_input_TextInput_jniChangeCharacter(JNIEnv *env, jobject self, jstring a, jint b, jint c)
{
	record("TextInput.jniChangeCharacter(%s, %d, %d)", S(a), (int) b, (int) c);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_jniSendMessage(JNIEnv *env, jobject self)
{
	record("TextInput.jniSendMessage()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_jniDidChange(JNIEnv *env, jobject self)
{
	record("TextInput.jniDidChange()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_jniNotifyKeyboardShown(JNIEnv *env, jobject self, jint a, jint b)
{
	record("TextInput.jniNotifyKeyboardShown(%d, %d)", (int) a, (int) b);
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_jniNotifyKeyboardHidden(JNIEnv *env, jobject self)
{
	record("TextInput.jniNotifyKeyboardHidden()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_input_TextInput_releaseJNI(JNIEnv *env, jobject self)
{
	record("TextInput.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_UploadCallBackJNI(JNIEnv *env, jobject self, jstring a)
{
	record("ExtHttpConnection.UploadCallBackJNI(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_releaseJNI(JNIEnv *env, jobject self)
{
	record("ExtHttpConnection.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniLuaLError(JNIEnv *env, jobject self, jstring a)
{
	record("ExtHttpConnection.jniLuaLError(%s)", S(a));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaJsonCallback(JNIEnv *env, jobject self, jint a, jstring b)
{
	record("ExtHttpConnection.jniCallLuaJsonCallback(%d, %s)", (int) a, S(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaTextCallback(JNIEnv *env, jobject self, jint a, jstring b)
{
	record("ExtHttpConnection.jniCallLuaTextCallback(%d, %s)", (int) a, S(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaBinaryCallback(JNIEnv *env, jobject self, jint a, jbyteArray b)
{
	record("ExtHttpConnection.jniCallLuaBinaryCallback(%d, %s)", (int) a, BYTES(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaProgressCallback(JNIEnv *env, jobject self, jfloat a, jbyteArray b)
{
	record("ExtHttpConnection.jniCallLuaProgressCallback(%g, %s)", (double) a, BYTES(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaErrorCallback(JNIEnv *env, jobject self, jint a, jstring b)
{
	record("ExtHttpConnection.jniCallLuaErrorCallback(%d, %s)", (int) a, S(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaDownloadCallback(JNIEnv *env, jobject self, jint a, jstring b)
{
	record("ExtHttpConnection.jniCallLuaDownloadCallback(%d, %s)", (int) a, S(b));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_jniCallLuaAuthCallback(JNIEnv *env, jobject self)
{
	record("ExtHttpConnection.jniCallLuaAuthCallback()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_network_ExtHttpConnection_initJNI(JNIEnv *env, jobject self)
{
	record("ExtHttpConnection.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_notification_NotificationUtils_initJNI(JNIEnv *env, jobject self)
{
	record("NotificationUtils.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_notification_NotificationUtils_releaseJNI(JNIEnv *env, jobject self)
{
	record("NotificationUtils.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_socail_SoCailUtils_initJNI(JNIEnv *env, jobject self)
{
	record("SoCailUtils.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_store_StoreUtils_initJNI(JNIEnv *env, jobject self)
{
	record("StoreUtils.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_store_StoreUtils_releaseJNI(JNIEnv *env, jobject self)
{
	record("StoreUtils.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_store_StoreUtils_verifyPurchaseJNI(JNIEnv *env, jobject self, jstring a, jstring b, jstring c)
{
	record("StoreUtils.verifyPurchaseJNI(%s, %s, %s)", S(a), S(b), S(c));
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_video_VideoEngine_initJNI(JNIEnv *env, jobject self)
{
	record("VideoEngine.initJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_video_VideoEngine_releaseJNI(JNIEnv *env, jobject self)
{
	record("VideoEngine.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_video_VideoEngine_pauseJNI(JNIEnv *env, jobject self)
{
	record("VideoEngine.pauseJNI()");
}

JNIEXPORT void JNICALL Java_com_minelor_engine_utils_video_VideoEngine_resumeJNI(JNIEnv *env, jobject self)
{
	record("VideoEngine.resumeJNI()");
}
