/*
 * Holds one three-axis vibration reading (timestamp, sensor id, temperature, per-axis spectra and
 * representative values), built from a binary packet via fillData, from raw acceleration arrays,
 * from given representative values, from JSON, or from randomly picked raw resource files. Sample
 * arrays all pass through init, which for each axis builds an FFT magnitude spectrum with
 * toFFTDatas, an RMS acceleration and an RMS velocity over bins at or above 25 Hz, then sets both
 * validity flags. getData and getValue expose the representative values and getFftDatas the
 * spectra. toJson and fromJson carry only timestamp, sensor id and temperature.
 */
package io.elvador.flirgwapp.dataModel;

import android.content.res.Resources;
import android.util.Log;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.FFT.FFTUtil;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.util.ByteUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FLIRVSensorData {
    private static final String TAG = "FLIRVSensorData";
    public final static String SENSOR_PREFIX="SV87";

    /**
     * Starts true, so the public and eight-argument constructors leave it true; the no-argument
     * constructor and init set it explicitly.
     */
    boolean isValid = true;

    /**
     * True only after init has filled spectra and representative values from sample arrays.
     */
    boolean isAssignDetailData = false;

    long ts;
    String sensorId;
    double temperature;


    List<FFTData> xFftDatas;
    List<FFTData> yFftDatas;
    List<FFTData> zFftDatas;

    double xAccRep = 0d;
    double xVelRep = 0d;

    double yAccRep = 0d;
    double yVelRep = 0d;

    double zAccRep = 0d;
    double zVelRep = 0d;

    final float[] FFT_PATCH = {0.5f, 0.25f, 0.125f, 0.0625f, 0.03125f, 0.015625f, 0.007813f, 0.003906f, 0.001953f, 0.000977f, 0.000488f};


    /**
     * Used by fromJson, so JSON-built objects report invalid and carry no spectra.
     */
    FLIRVSensorData() {
        isValid = false;
        isAssignDetailData = false;
    }

    public boolean isDetailDataValid() {
        return isAssignDetailData;
    }

    public String getSensorId() {
        return sensorId;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public long getTs() {
        return ts;
    }

    public Date getTime(){
        return new Date(ts);
    }

    public double getTemperature() {
        return temperature;
    }

    public List<FFTData> getFftDatas(DATA_SOURCE ds) {
        switch(ds) {
            case X : return xFftDatas;
            case Y : return yFftDatas;
            case Z : return zFftDatas;
        }
        return null;
    }

    /**
     * A null source or type falls through the checks and yields 0.
     */
    public double getData(DATA_SOURCE ds, DATA_TYPE dt) {
        if ( dt == DATA_TYPE.ACC ) {
            if ( ds == DATA_SOURCE.X ) {
                return xAccRep;
            } else if ( ds == DATA_SOURCE.Y ) {
                return yAccRep;
            } else if (ds == DATA_SOURCE.Z) {
                return zAccRep;
            }
        } else if (dt == DATA_TYPE.VEL ) {
            if ( ds == DATA_SOURCE.X ) {
                return xVelRep;
            } else if ( ds == DATA_SOURCE.Y ) {
                return yVelRep;
            } else if (ds == DATA_SOURCE.Z) {
                return zVelRep;
            }
        }
        return 0d;
    }

    /**
     * Root mean square of the samples, e.g. {3, 4} gives sqrt(25/2) ≈ 3.54; an empty array gives
     * NaN (0/0).
     */
    double caculateGValue(double[] aData) {
        double sv = 0d;
        for (int i = 0; i < aData.length; i++) {
            sv += aData[i] * aData[i];
        }
        return Math.sqrt(sv / aData.length);
    }

    /**
     * RMS of vel over entries with feq of at least 25; with 6.25 Hz bins that starts at bin 4. If
     * no entry qualifies, s stays 0 and the result is NaN.
     */
    double caculateVelValue(List<FFTData> aDatas) {
        double  sv = 0d;
        int s = 0;
        for (int i=0; i < aDatas.size() ; i++) {
            FFTData data = aDatas.get(i);
            if ( data.feq < 25d) {
                continue;
            }
            sv += data.vel * data.vel;
            s++;
        }
        return Math.sqrt(sv / s);
    }

    public double getValue(DATA_SOURCE ds, DATA_TYPE dt ) {
        return getData(ds, dt);
    }

    // picks the entries with the largest amplitude and velocity, skipping index 0
    private void toAccVel(List<FFTData> datas, FFTData accData, FFTData velData) {

        FFTData accm = datas.get(1);
        FFTData velm = datas.get(1);

        for (int i = 2; i < datas.size(); i++) {
            FFTData data = datas.get(i);
            if ( data.amp > accm.amp) {
                accm = data;
            }
            if ( data.vel > velm.vel) {
                velm = data;
            }
        }

        accData.copy(accm);
        velData.copy(velm);
    }

    public enum DATA_SOURCE { X, Y, Z }
    public enum DATA_TYPE { ACC, VEL }

    /**
     * Spectra come from resource files chosen at random per axis, velocity values stay 0 and
     * detail data stays unassigned.
     */
    public FLIRVSensorData(long ts, double temperature, double xAccRep, double yAccRep, double zAccRep) {
        this.ts = ts;
        this.temperature = temperature;

        xFftDatas = createFakeDatas();
        this.xAccRep = xAccRep;
        yFftDatas = createFakeDatas();
        this.yAccRep = yAccRep;
        zFftDatas = createFakeDatas();
        this.zAccRep = zAccRep;
    }

    /**
     * Sets only representative values, so getFftDatas returns null for every axis.
     */
    FLIRVSensorData(long ts, double temperature,
                    double xaccRep, double yaccRep, double zaccRep,
                    double xvelRep, double yvelRep, double zvelRep) {
        this.ts = ts;
        this.temperature = temperature;
        xAccRep = xaccRep;
        yAccRep = yaccRep;
        zAccRep = zaccRep;
        xVelRep = xvelRep;
        yVelRep = yvelRep;
        zVelRep = zvelRep;
    }

    FLIRVSensorData(long ts, double temperature, int sampleRate, int fftSize, double[] xAcData, double[] yAcData, double[] zAcData) {
        this.ts = ts;
        this.temperature = temperature;
        init(xAcData, yAcData, zAcData);
    }

    /**
     * Each axis is processed the same way; the velocity value depends on the spectrum just built,
     * so toFFTDatas must run before caculateVelValue.
     */
    void init(double[] xAcData, double[] yAcData, double[] zAcData) {
        xFftDatas = toFFTDatas(xAcData);
        xAccRep = caculateGValue(xAcData);
        xVelRep = caculateVelValue(xFftDatas);

        yFftDatas = toFFTDatas(yAcData);
        yAccRep = caculateGValue(yAcData);
        yVelRep = caculateVelValue(yFftDatas);

        zFftDatas = toFFTDatas(zAcData);
        zAccRep = caculateGValue(zAcData);
        zVelRep = caculateVelValue(zFftDatas);

        isValid = true;
        isAssignDetailData = true;
    }

    /**
     * Chooses one of six resources with nextInt(6); reads at most 160 lines, one number per line,
     * and unread slots stay 0 if the file is shorter.
     */
    private List<FFTData> createFakeDatas() {
        Random r = new Random();
        int n = r.nextInt(6);
        int rsid = R.raw.test_fft0;
        if (n==1 ) rsid= R.raw.test_fft1;
        else if (n==2 ) rsid= R.raw.test_fft2;
        else if (n==3 ) rsid= R.raw.test_fft3;
        else if (n==4 ) rsid= R.raw.test_fft4;
        else if (n==5 ) rsid= R.raw.test_fft5;

        double[] aData = new double[160];
        Resources res = AppSystem.getContext().getResources();
        try (InputStream inputStream = res.openRawResource(rsid);
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String s = br.readLine();

            int index = 0;
            double v = 0;
            while(s != null) {
                v = Double.valueOf(s);
                aData[index] = v;

                index++;
                if ( index >= 160 ) {
                    break;
                }
                s = br.readLine();
            }
        } catch (IOException e) {
        }

        return toFFTDatas(aData);
    }

    /**
     * Zero-pads the samples to a power of two, runs the FFT and keeps the lower half of the bins.
     */
    List<FFTData> toFFTDatas(double[] audata) {
        int dataSize = audata.length;
        int fftSize = toFFTSize(dataSize);

        double[] preal = new double[fftSize];
        double[] pimgs = new double[fftSize];
        double[] rreal = new double[fftSize];
        double[] rimgs = new double[fftSize];

        for (int j = 0; j < fftSize; j++) {
            if (j < dataSize) {
                preal[j] = audata[j];
            } else {
                preal[j] = 0;
            }
        }

        FFTUtil.fft(preal, pimgs, rreal, rimgs);

        // Bin i is labelled binHz * i, e.g. bin 4 is 25 Hz.
        double binHz = 6.25d;   // 6250 / 1000
        List<FFTData> datas = new ArrayList<>();

        // only the first half of the spectrum is used
        for (int i = 0; i < pimgs.length / 2 ; i++) {
            double v;
            if ( i == 0 ) {
                // Bin 0 is divided by N and the other bins by N/2 (integer division), using the
                // absolute real output only.
                v = rreal[i] / dataSize;
            } else {
                v = rreal[i] / (dataSize / 2);
            }
            FFTData fd = new FFTData(binHz * i, Math.abs(v));
            datas.add(fd);
        }
        return datas;
    }

    /**
     * Smallest power of two at least size, never below 2: 100 gives 128, 128 gives 128, 1 gives 2.
     */
    int toFFTSize(int size) {
        int i = 2;
        while ( i < size ) {
            i *= 2;
        }
        return i;
    }

    /**
     * Decodes a packet laid out as 3 header bytes, 6 id bytes, an 8-byte little-endian timestamp,
     * 2 temperature bytes, 1 rate byte, 2 rt bytes, 2 sample-count bytes, then 6 bytes per sample
     * (x, y, z). Returns false and leaves fields unchanged on any header or length problem.
     */
    boolean fillData(byte[] data) {
        if (data==null)
            return false;

        if (data.length < 24) {
            Log.e(TAG, "packet too short:" + data.length);
            return false;
        }

        byte aHead0 = data[0];
        byte aHead1 = data[1];
        byte aHead2 = data[2];

        // header 0x55 0xAA 0xCA
        if (( aHead0 & 0xff) != 0x55 || ( aHead1 & 0xff) != 0xAA || ( aHead2 & 0xff) != 0xCA) {
            Log.e(TAG, "checking bytes not correct:" + Arrays.toString(Arrays.copyOfRange(data, 0, 3)));
            return false;
        }

        // The id bytes are turned into text with the platform default charset.
        sensorId = FLIRVSensorData.SENSOR_PREFIX +  new String(Arrays.copyOfRange(data, 3, 9));

        byte[] aData = Arrays.copyOfRange(data, 9, 17);
        ts = ByteBuffer.wrap(aData).order(ByteOrder.LITTLE_ENDIAN).getLong();

        byte[] sTmp = Arrays.copyOfRange(data, 17, 19);
        byte[] stt  = Arrays.copyOfRange(data, 19, 20);
        byte[] sres = Arrays.copyOfRange(data, 20, 22);
        byte[] ssps = Arrays.copyOfRange(data, 22, 24);

        // Temperature counts are scaled by 1/128, so a raw 3200 gives 25.0.
        temperature = 0.0078125f * ByteUtil.twoBytes2SignedInt(sTmp);
        int sampleRate = stt[0];

        int rt = ByteUtil.twoBytes2SignedInt(sres);
        int sps = ByteUtil.twoBytes2SignedInt(ssps);

        // Each acceleration count is worth 0.00098 g, so 1000 counts give 0.98 g.
        float gPerCount = 0.00098f;
        int poffset = 24; // 17 + 7

        // Rejects counts that would read past the end: an 84-byte packet allows at most (84-24)/6
        // = 10 samples.
        if (sps < 0 || sps > (data.length - poffset) / 6) {
            Log.e(TAG, "sample count not matching packet length, sps:" + sps + ", length:" + data.length);
            return false;
        }

        double[] xAcData = new double[sps];
        double[] yAcData = new double[sps];
        double[] zAcData = new double[sps];

        for(int i = 0; i < sps; i++) {
            int pst = poffset + i * 6;
            int x_pst = pst;
            int x_pen = pst + 2;
            int y_pst = pst + 2;
            int y_pen = pst + 4;
            int z_pst = pst + 4;
            int z_pen = pst + 6;

            byte[] xbs = Arrays.copyOfRange(data, x_pst, x_pen);
            byte[] ybs = Arrays.copyOfRange(data, y_pst, y_pen);
            byte[] zbs = Arrays.copyOfRange(data, z_pst, z_pen);

            double x = gPerCount * ByteUtil.twoBytes2SignedInt(xbs);
            double y = gPerCount * ByteUtil.twoBytes2SignedInt(ybs);
            double z = gPerCount * ByteUtil.twoBytes2SignedInt(zbs);

            xAcData[i] = x;
            yAcData[i] = y;
            zAcData[i] = z;
        }

        init(xAcData, yAcData, zAcData);
        return true;
    }

    /**
     * Reads only ts, sensor.id and sensor.temp; a missing ts, sensor or temp returns null, while a
     * missing or null id leaves sensorId null.
     */
    public static FLIRVSensorData fromJson(JSONObject jobj) {
        FLIRVSensorData vsData = new FLIRVSensorData();
        try {
            vsData.ts = jobj.getLong("ts");
            JSONObject jos = jobj.getJSONObject("sensor");
            if(!jos.isNull("id")) {
                vsData.sensorId = jos.getString("id");
            }
            vsData.temperature = jos.getDouble("temp");
        } catch (JSONException e) {
            e.printStackTrace();

            Log.e(TAG, "e:" + e.toString() + ", jobj:" + jobj.toString());
            return null;
        }
        return vsData;
    }

    /**
     * A null sensorId makes org.json drop the id key, which fromJson then reads back as null.
     */
    public JSONObject toJson(){
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("ts", ts);

            JSONObject jos = new JSONObject();
            jos.put("id", sensorId);
            jos.put("temp", temperature);

            jobj.put("sensor", jos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }
}
