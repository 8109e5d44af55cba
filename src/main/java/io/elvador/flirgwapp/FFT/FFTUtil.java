/*
 * Declares a native FFT taking real and imaginary inputs and two output arrays.
 */
package io.elvador.flirgwapp.FFT;

public class FFTUtil {
    public native static void fft(double[] xre, double[] xim, double[] outMag, double[] outFreq);
}
