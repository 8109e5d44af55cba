/*
 * native-lib: FFTUtil.fft(xre, xim, outMag, outFreq).
 * outMag[k] = |DFT(xre + i*xim)[k]| for the arrays' length N (a power of two, at least 2),
 * unscaled (the caller divides by its sample count); outFreq[k] = k.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_io_elvador_flirgwapp_FFT_FFTUtil_fft(JNIEnv *env, jclass clazz,
        jdoubleArray xre, jdoubleArray xim, jdoubleArray outMag, jdoubleArray outFreq)
{
    jsize n = (*env)->GetArrayLength(env, xre);
    double *re = malloc(sizeof(double) * n);
    double *im = malloc(sizeof(double) * n);
    if (re == NULL || im == NULL) {
        free(re);
        free(im);
        return;
    }
    (*env)->GetDoubleArrayRegion(env, xre, 0, n, re);
    (*env)->GetDoubleArrayRegion(env, xim, 0, n, im);

    /* bit-reversal permutation */
    for (jsize i = 1, j = 0; i < n; i++) {
        jsize bit = n >> 1;
        for (; j & bit; bit >>= 1) {
            j ^= bit;
        }
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    /* iterative radix-2 butterflies */
    for (jsize len = 2; len <= n; len <<= 1) {
        double angle = -2.0 * M_PI / len;
        for (jsize start = 0; start < n; start += len) {
            for (jsize k = 0; k < len / 2; k++) {
                double wr = cos(angle * k), wi = sin(angle * k);
                jsize a = start + k, b = start + k + len / 2;
                double tr = re[b] * wr - im[b] * wi;
                double ti = re[b] * wi + im[b] * wr;
                re[b] = re[a] - tr;
                im[b] = im[a] - ti;
                re[a] += tr;
                im[a] += ti;
            }
        }
    }
    for (jsize k = 0; k < n; k++) {
        re[k] = hypot(re[k], im[k]);
        im[k] = k;
    }
    (*env)->SetDoubleArrayRegion(env, outMag, 0, n, re);
    (*env)->SetDoubleArrayRegion(env, outFreq, 0, n, im);
    free(re);
    free(im);
}
