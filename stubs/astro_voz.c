/*
 * Stand-in for the local voice engine (native library astro_voz) that MotorVoz loads. The real
 * engine, a speech model, can't be had here: this one opens the downloaded model file and, instead
 * of recognizing words, says how long the speech in the samples lasts, in seconds.
 * Only the three functions that MotorVoz declares: iniciar, transcrever and liberar.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define TAXA 16000
#define BLOCO 320 /* 20 ms */

typedef struct {
    FILE *modelo;
} Contexto;

/* Opens the model file; 0 when it can't. */
JNIEXPORT jlong JNICALL Java_com_telleto_teclado_MotorVoz_iniciar(JNIEnv *env, jclass cls,
                                                                   jstring caminho) {
    const char *c = (*env)->GetStringUTFChars(env, caminho, NULL);
    FILE *f = c ? fopen(c, "rb") : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, caminho, c);
    if (!f) return 0;
    Contexto *ctx = malloc(sizeof(Contexto));
    if (!ctx) {
        fclose(f);
        return 0;
    }
    ctx->modelo = f;
    return (jlong) (intptr_t) ctx;
}

/* Counts the 20 ms blocks louder than a tenth of the loudest one: that is the speech. */
JNIEXPORT jstring JNICALL Java_com_telleto_teclado_MotorVoz_transcrever(JNIEnv *env, jclass cls,
        jlong ctx, jfloatArray amostras, jint threads, jstring dica) {
    jsize n = (*env)->GetArrayLength(env, amostras);
    jfloat *a = (*env)->GetFloatArrayElements(env, amostras, NULL);
    int blocos = n / BLOCO, fala = 0;
    double maior = 0;
    double *rms = calloc(blocos > 0 ? blocos : 1, sizeof(double));
    for (int b = 0; b < blocos; b++) {
        double soma = 0;
        for (int i = b * BLOCO; i < (b + 1) * BLOCO; i++) soma += (double) a[i] * a[i];
        rms[b] = sqrt(soma / BLOCO);
        if (rms[b] > maior) maior = rms[b];
    }
    for (int b = 0; b < blocos; b++) {
        if (maior > 0.001 && rms[b] > maior / 10) fala++;
    }
    free(rms);
    (*env)->ReleaseFloatArrayElements(env, amostras, a, JNI_ABORT);
    if (fala == 0) return (*env)->NewStringUTF(env, "");
    char texto[64];
    int decimos = (int) lround(fala * BLOCO * 10.0 / TAXA);
    snprintf(texto, sizeof texto, "fala de %d,%d segundos", decimos / 10, decimos % 10);
    return (*env)->NewStringUTF(env, texto);
}

/* Frees what iniciar took. */
JNIEXPORT void JNICALL Java_com_telleto_teclado_MotorVoz_liberar(JNIEnv *env, jclass cls,
                                                                  jlong ctx) {
    Contexto *c = (Contexto *) (intptr_t) ctx;
    if (!c) return;
    fclose(c->modelo);
    free(c);
}
