/*
 * Holds one spectrum point: a frequency, an amplitude, and a velocity worked out from both when
 * the point is built.
 */
package io.elvador.flirgwapp.dataModel;

public class FFTData
{
    double feq;
    double amp;
    double vel;

    FFTData()
    {

    }

    FFTData(double feq, double amp)
    {
        this.feq = feq;
        this.amp = amp;

        // A zero frequency would divide by zero, so velocity is set to 0; otherwise feq 10 and amp
        // 1 give 386.1 / 62.83 ≈ 6.145, times 25.4 ≈ 156.1.
        if (feq == 0)
        {
            this.vel = 0;
        }
        else
        {
            this.vel = 386.1 * amp / (feq * Math.PI * 2);
            final double INCH_TO_MM = 25.4;
            this.vel *= INCH_TO_MM;
        }
    }

    void copy(FFTData other)
    {
        this.feq = other.feq;
        this.amp = other.amp;
        this.vel = other.vel;
    }

    public double getFeq()
    {
        return feq;
    }
    public double getAmp()
    {
        return amp;
    }
    public double getVel() { return vel; }
}
