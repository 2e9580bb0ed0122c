#include <jni.h>
#include <string>

/*
 * Frames one command for the boat: "FW~" + data type + "," + payload, the shape the boat's own
 * replies come in ("FW~<code>,<fields>"). Common.SendDataToTCP adds the line ending.
 */
extern "C" JNIEXPORT jstring JNICALL
Java_com_calvoria_fishingway_Common_stringToWifiAddFlagJNI(JNIEnv *env, jclass, jstring dataType, jstring sourceStr) {
    const char *type = env->GetStringUTFChars(dataType, nullptr);
    const char *source = env->GetStringUTFChars(sourceStr, nullptr);
    std::string framed = std::string("FW~") + type + "," + source;
    env->ReleaseStringUTFChars(dataType, type);
    env->ReleaseStringUTFChars(sourceStr, source);
    return env->NewStringUTF(framed.c_str());
}
