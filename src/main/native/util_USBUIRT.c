/*
 * util_USBUIRT: the native side of util.USBUIRT, on the USB-UIRT driver's API
 * (uuirtdrv).  Learn progress and received codes are handed to the
 * EventHandler objects that util.USBUIRT sets in its static block.
 */
#include <errno.h>
#include <jni.h>

#include "uuirtdrv.h"

static JavaVM *jvm;
static HUUHANDLE handle;
static int abortFlag;
static jobject receiveHandler, learnHandler;
static jclass receiveEventClass, learnEventClass;

/* the fields of UIRTConfig and their bits in the device's config */
static const struct { const char *name; unsigned int bit; } configFields[] = {
	{"ledRX", UUIRT_CFG_LEDRX}, {"ledTX", UUIRT_CFG_LEDTX}, {"legacyRX", UUIRT_CFG_LEGACYRX}
};

static jboolean throwNew(JNIEnv *env, const char *name, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, name), msg);
	return JNI_FALSE;
}

/* throws NotInitializedException unless the device is open */
static int notOpen(JNIEnv *env)
{
	if (handle == NULL) throwNew(env, "util/USBUIRT$NotInitializedException", "USB-UIRT is not open");
	return handle == NULL;
}

/* returns a new event of the given class, its source the handler */
static jobject newEvent(JNIEnv *env, jclass eventClass, jobject handler)
{
	return (*env)->NewObject(env, eventClass, (*env)->GetMethodID(env, eventClass, "<init>", "(Ljava/lang/Object;)V"), handler);
}

static void fire(JNIEnv *env, jobject handler, jobject event)
{
	jmethodID fireActionEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "fireActionEvent", "(Ljava/awt/event/ActionEvent;)V");
	(*env)->CallVoidMethod(env, handler, fireActionEvent, event);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, event);
}

/* called by the driver on its own thread for each code it receives */
static void receiveCallback(char *code, void *userData)
{
	JNIEnv *env;
	jobject event;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	event = newEvent(env, receiveEventClass, receiveHandler);
	(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, receiveEventClass, "code", "Ljava/lang/String;"), (*env)->NewStringUTF(env, code));
	fire(env, receiveHandler, event);
	(*jvm)->DetachCurrentThread(jvm);
}

/* called by the driver during learnIR0, on its thread, whose JNIEnv is userData */
static void learnCallback(unsigned int progress, unsigned int quality, unsigned long carrierFreq, void *userData)
{
	JNIEnv *env = userData;
	jobject event = newEvent(env, learnEventClass, learnHandler);
	(*env)->SetIntField(env, event, (*env)->GetFieldID(env, learnEventClass, "progress", "I"), progress);
	(*env)->SetIntField(env, event, (*env)->GetFieldID(env, learnEventClass, "quality", "I"), quality);
	(*env)->SetLongField(env, event, (*env)->GetFieldID(env, learnEventClass, "frequency", "J"), carrierFreq);
	fire(env, learnHandler, event);
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_open(JNIEnv *env, jclass cls)
{
	HUUHANDLE h = UUIRTOpen();
	if (h == INVALID_HANDLE_VALUE) {
		switch (errno) {
		case UUIRT_ERR_NO_DEVICE: return throwNew(env, "util/USBUIRT$NoDeviceException", "no USB-UIRT found");
		case UUIRT_ERR_NO_RESP: return throwNew(env, "util/USBUIRT$NoResponseException", "USB-UIRT does not respond");
		case UUIRT_ERR_NO_DLL: return throwNew(env, "util/USBUIRT$NoDLLException", "USB-UIRT driver not found");
		case UUIRT_ERR_VERSION: return throwNew(env, "util/USBUIRT$VersionException", "USB-UIRT firmware version not supported");
		default: return throwNew(env, "util/USBUIRT$UIRTException", "USB-UIRT could not be opened");
		}
	}
	handle = h;
	UUIRTSetReceiveCallback(handle, receiveCallback, NULL);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_close(JNIEnv *env, jclass cls)
{
	if (handle == NULL || !UUIRTClose(handle)) return JNI_FALSE;
	handle = NULL;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_util_USBUIRT_getDriverInfo(JNIEnv *env, jclass cls)
{
	unsigned int version = 0;
	UUIRTGetDrvInfo(&version);
	return version;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_getUIRTInfo0(JNIEnv *env, jclass cls, jobject uuinfo)
{
	UUINFO info;
	jclass infoClass = (*env)->GetObjectClass(env, uuinfo);
	if (notOpen(env) || !UUIRTGetUUIRTInfo(handle, &info)) return JNI_FALSE;
	(*env)->SetIntField(env, uuinfo, (*env)->GetFieldID(env, infoClass, "firmware", "I"), info.fwVersion);
	(*env)->SetIntField(env, uuinfo, (*env)->GetFieldID(env, infoClass, "prot", "I"), info.protVersion);
	(*env)->SetIntField(env, uuinfo, (*env)->GetFieldID(env, infoClass, "day", "I"), info.fwDateDay);
	(*env)->SetIntField(env, uuinfo, (*env)->GetFieldID(env, infoClass, "mon", "I"), info.fwDateMonth);
	(*env)->SetIntField(env, uuinfo, (*env)->GetFieldID(env, infoClass, "year", "I"), info.fwDateYear);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_getUIRTConfig0(JNIEnv *env, jclass cls, jobject uuconfig)
{
	unsigned int config, i;
	jclass configClass = (*env)->GetObjectClass(env, uuconfig);
	if (notOpen(env) || !UUIRTGetUUIRTConfig(handle, &config)) return JNI_FALSE;
	for (i = 0; i < 3; i++) {
		(*env)->SetBooleanField(env, uuconfig, (*env)->GetFieldID(env, configClass, configFields[i].name, "Z"), (config & configFields[i].bit) != 0);
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_setUIRTConfig0(JNIEnv *env, jclass cls, jobject uuconfig)
{
	unsigned int config = 0, i;
	jclass configClass = (*env)->GetObjectClass(env, uuconfig);
	if (notOpen(env)) return JNI_FALSE;
	for (i = 0; i < 3; i++) {
		if ((*env)->GetBooleanField(env, uuconfig, (*env)->GetFieldID(env, configClass, configFields[i].name, "Z"))) config |= configFields[i].bit;
	}
	return UUIRTSetUUIRTConfig(handle, config) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_transmitIR0(JNIEnv *env, jclass cls, jstring code, jint format, jint repeat, jint inactivity)
{
	const char *chars;
	int sent;
	if (notOpen(env)) return JNI_FALSE;
	chars = (*env)->GetStringUTFChars(env, code, NULL);
	sent = UUIRTTransmitIR(handle, (char *)chars, format, repeat, inactivity, NULL, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, code, chars);
	return sent ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_util_USBUIRT_abortLearn(JNIEnv *env, jclass cls)
{
	abortFlag = 1;
}

JNIEXPORT jboolean JNICALL Java_util_USBUIRT_learnIR0(JNIEnv *env, jclass cls, jint format, jobject code)
{
	char buf[UUIRT_CODE_SIZE] = "";
	int learned;
	jmethodID append;
	if (notOpen(env)) return JNI_FALSE;
	learned = UUIRTLearnIR(handle, format, buf, learnCallback, env, &abortFlag, 0, NULL, NULL);
	abortFlag = 0;
	append = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, code), "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, code, append, (*env)->NewStringUTF(env, buf)));
	return learned ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_util_USBUIRT_setReceiveEventHandler(JNIEnv *env, jclass cls, jobject eventHandler)
{
	(*env)->GetJavaVM(env, &jvm);
	receiveHandler = (*env)->NewGlobalRef(env, eventHandler);
	receiveEventClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "util/USBUIRT$ReceiveEvent"));
}

JNIEXPORT void JNICALL Java_util_USBUIRT_setLearnEventHandler(JNIEnv *env, jclass cls, jobject eventHandler)
{
	learnHandler = (*env)->NewGlobalRef(env, eventHandler);
	learnEventClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "util/USBUIRT$LearnEvent"));
}
