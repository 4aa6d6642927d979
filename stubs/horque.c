/* Stand-in for libhorque, the game's native engine, which is not rebuilt here.
   It logs every call it gets under the tag "HorqueEngine" and keeps only the adjunct count and a frame count. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LINE 16384
#define BINDING(type, name) JNIEXPORT type JNICALL Java_com_dordelix_googleplay_horque_NativeBindings_##name(JNIEnv *env, jclass cls

static int loadingAdjuncts, frames;

static void emit(JNIEnv *env, const char *format, ...) {
	char line[LINE];
	va_list args;
	va_start(args, format);
	vsnprintf(line, LINE, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "HorqueEngine"), (*env)->NewStringUTF(env, line));
}

static void append(JNIEnv *env, char *line, const char *separator, jobject value) {
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring text = (*env)->CallStaticObjectMethod(env, string, valueOf, value);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	size_t used = strlen(line);
	snprintf(line + used, LINE - used, "%s%s", separator, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

BINDING(void, SendNativeMessage), jstring message, jobjectArray args) {
	char line[LINE] = "";
	append(env, line, "", message);
	if (strcmp(line, "ADJUNCT_LOADED") == 0) loadingAdjuncts = 0;
	for (jsize i = 0; i < (*env)->GetArrayLength(env, args); ++i) {
		append(env, line, " ", (*env)->GetObjectArrayElement(env, args, i));
	}
	emit(env, "%s", line);
}

BINDING(jboolean, IsConsumable), jstring productId) {
	char line[LINE] = "";
	append(env, line, "", productId);
	emit(env, "IsConsumable %s", line);
	return JNI_TRUE;
}

BINDING(jboolean, HTTPPostData), jint requestId, jbyteArray data, jint length) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	emit(env, "HTTPPostData %d %.*s", requestId, length, bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return JNI_TRUE;
}

BINDING(void, HTTPPostComplete), jint requestId, jboolean failed, jint statusCode) {
	emit(env, "HTTPPostComplete %d %s %d", requestId, failed ? "true" : "false", statusCode);
}

BINDING(void, StartLoadingAdjunct), jboolean download) {
	if (download) loadingAdjuncts = 1;
	emit(env, "StartLoadingAdjunct %s", download ? "true" : "false");
}

BINDING(jobject, GetLoadingAdjunctCount)) {
	emit(env, "GetLoadingAdjunctCount");
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
	return (*env)->CallStaticObjectMethod(env, integer, valueOf, loadingAdjuncts);
}

BINDING(jstring, GetAdjunctURL), jstring name) {
	char line[LINE] = "";
	append(env, line, "", name);
	emit(env, "GetAdjunctURL %s", line);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jobject base = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "horque.adjunct.url"));
	if (!base) return NULL;
	line[0] = 0;
	append(env, line, "", base);
	append(env, line, "/", name);
	return (*env)->NewStringUTF(env, line);
}

BINDING(void, Render)) {
	emit(env, "Render %d", ++frames);
}
