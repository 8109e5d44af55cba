/*
 * Feeds a pure sine into toFFTDatas and checks where its peak lands and how large it is.
 */
package io.elvador.flirgwapp.dataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FFTTest {

    @Test
    public void sineOfHalfGAt50HzShowsAtThe50HzBin() {
        double[] samples = new double[160];
        for (int n = 0; n < samples.length; n++) {
            // 50 Hz at 1600 samples per second: 160 samples span 0.1 s, exactly five periods.
            samples[n] = 0.5 * Math.sin(2 * Math.PI * 50 * n / 1600.0);
        }
        List<FFTData> spectrum = new FLIRVSensorData().toFFTDatas(samples);

        assertEquals(128, spectrum.size());
        // Bin 8 at 50 Hz means 6.25 Hz per bin (8 × 6.25 = 50).
        FFTData peak = spectrum.get(8);
        assertEquals(50.0, peak.feq, 1e-9);
        assertEquals(0.5, peak.amp, 1e-6);
        for (FFTData bin : spectrum) {
            assertEquals(true, bin.amp <= peak.amp);
        }
    }
}
