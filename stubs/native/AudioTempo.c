/* Stand-in for the crossexample demo's native AudioTempo library (not served here): a plain JNI
 * library with the methods MainActivity declares. There is no sound device, so it plays nothing.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libAudioTempo.so stubs/native/AudioTempo.c */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_AudioTempoPlayer(JNIEnv *env, jobject self,
        jint rate, jint size, jstring file, jint fileOffset, jint fileLength) {
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_destroyPlayer(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_playPause(JNIEnv *env, jobject self, jboolean play) {
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_seek(JNIEnv *env, jobject self, jdouble where) {
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_setTempo(JNIEnv *env, jobject self, jdouble tempoStretch) {
}
