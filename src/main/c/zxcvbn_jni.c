/* JNI glue for CreateNewCredentialActivity.scoreNative: the password's entropy in bits, from zxcvbn. */
#include <jni.h>
#include <zxcvbn.h>

JNIEXPORT jdouble JNICALL
Java_com_obvevio_android_activities_CreateNewCredentialActivity_scoreNative(JNIEnv *env, jobject self, jstring password)
{
    const char *chars = (*env)->GetStringUTFChars(env, password, NULL);
    double score;
    if (chars == NULL)
        return 0;
    score = ZxcvbnMatch(chars, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, password, chars);
    return score;
}
