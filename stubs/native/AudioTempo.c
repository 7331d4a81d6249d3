/* Stand-in for the crossexample demo's native AudioTempo library (not served here): a plain JNI
 * library with the methods MainActivity declares. There is no sound device, so it plays nothing and
 * only keeps the player's state (file, play/pause, seek position, tempo).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libAudioTempo.so stubs/native/AudioTempo.c */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int created, playing, samplerate, buffersize, offset, length;
static double position, tempo = 1.0;
static char path[4096];

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_AudioTempoPlayer(JNIEnv *env, jobject self,
        jint rate, jint size, jstring file, jint fileOffset, jint fileLength) {
    const char *chars = (*env)->GetStringUTFChars(env, file, NULL);
    snprintf(path, sizeof(path), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, file, chars);
    samplerate = rate;
    buffersize = size;
    offset = fileOffset;
    length = fileLength;
    created = 1;
    playing = 0;
    position = 0;
    tempo = 1.0;
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_destroyPlayer(JNIEnv *env, jobject self) {
    created = 0;
    playing = 0;
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_playPause(JNIEnv *env, jobject self, jboolean play) {
    playing = created && play;
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_seek(JNIEnv *env, jobject self, jdouble where) {
    position = where < 0 ? 0 : where > 1 ? 1 : where;
}

JNIEXPORT void JNICALL Java_com_zallatix_crossexample_MainActivity_setTempo(JNIEnv *env, jobject self, jdouble tempoStretch) {
    tempo = tempoStretch;
}
