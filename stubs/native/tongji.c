/*
 * Stand-in for libtongji.so, the app's native usage-statistics library ("tongji"), which the project
 * does not hold. util/LoadSoFile loads it and service/LongRunningService calls LoadSoFile.test(url).
 * This one collects nothing and sends nothing: test(url) returns 0.
 * android-prepare.sh builds it for this machine into target/native/libtongji.so.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_rallevel_zuanke8_util_LoadSoFile_test(JNIEnv *env, jclass cls, jstring url)
{
	return 0;
}
