/*
 * Checks one sensor reading against an alarm setup and, when any enabled limit is crossed, builds
 * an alarm holding the setup, the reading and a bitmask of the crossed limits. toString turns that
 * mask into a readable summary in the setup's units. toJsonObj and fromJson round-trip the flag
 * and reading under keys "f" and "s"; the setup is not written, so fromJson takes it from the
 * caller.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import io.elvador.flirgwapp.util.StrUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FLIRSensorAlarm
{
    private static final String TAG = "FLIRSensorAlarm";
    /**
     * One bit per limit, so several can be raised together: temperature at or below its minimum
     * plus X at or above its maximum gives 0x01 | 0x08 = 0x09.
     */
    public static final int TEMP_MIN = 0x01;
    public static final int TEMP_MAX = 0x02;
    public static final int ACC_X_MIN = 0x04;
    public static final int ACC_X_MAX = 0x08;
    public static final int ACC_Y_MIN = 0x10;
    public static final int ACC_Y_MAX = 0x20;
    public static final int ACC_Z_MIN = 0x40;
    public static final int ACC_Z_MAX = 0x80;


    FLIRSensorAlarmSetup setup;
    int flag;
    /**
     * Both factories assign this before returning an alarm, so getTime and toString can rely on
     * it.
     */
    FLIRVSensorData sensorData;

    public Date getTime()
    {
        return sensorData.getTime();
    }

    /**
     * Private, so alarms come only from toAlarm or fromJson.
     */
    private FLIRSensorAlarm(FLIRSensorAlarmSetup setup)
    {
        this.setup = setup;
    }

    public FLIRVSensorData getSensorData()
    {
        return sensorData;
    }

    /**
     * Returns null for a null or invalid setup, a null reading, or a reading that crosses no
     * enabled limit.
     */
    static FLIRSensorAlarm toAlarm(FLIRSensorAlarmSetup setup, FLIRVSensorData data)
    {
        if (setup == null)
        {
            return null;
        }
        if (!setup.isValid())
        {
            return null;
        }
        if (data == null)
        {
            return null;
        }

        int flag = 0;

        // temperature
        if (setup.tempMin != null && setup.tempMinEnable)
        {
            // Limits are stored in the setup's chosen unit and converted to metric before
            // comparison; a limit counts only when it is set and enabled. Both temperature bounds
            // are inclusive.
            final double tempMinMetric = FLIRUnit.toMetricTemp(setup.tempMin.doubleValue(), setup.getTemperatureUnit());
            if (data.temperature <= tempMinMetric)
                flag |= TEMP_MIN;
        }
        if (setup.tempMax != null && setup.tempMaxEnable)
        {
            final double tempMaxMetric = FLIRUnit.toMetricTemp(setup.tempMax.doubleValue(), setup.getTemperatureUnit());
            if (data.temperature >= tempMaxMetric)
                flag |= TEMP_MAX;
        }

        // acc
        FLIRUnit.ACCELERATION accelerationUnit = setup.getAccelerationUnit();

        // Axis checks compare each limit with that axis's VEL value; minimums are strict (<) and
        // maximums inclusive (>=), so a value exactly at the minimum raises nothing.
        if (setup.accXMin != null && setup.accXMinEnable)
        {
            final double accXMinMetric = FLIRUnit.toMetricAcc(setup.accXMin.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL) < accXMinMetric)
            {
                flag |= ACC_X_MIN;
            }
        }
        if (setup.accXMax != null && setup.accXMaxEnable)
        {
            final double accXMaxMetric = FLIRUnit.toMetricAcc(setup.accXMax.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL) >= accXMaxMetric)
            {
                flag |= ACC_X_MAX;
            }
        }

        if (setup.accYMin != null && setup.accYMinEnable)
        {
            final double accYMinMetric = FLIRUnit.toMetricAcc(setup.accYMin.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL) < accYMinMetric)
            {
                flag |= ACC_Y_MIN;
            }
        }
        if (setup.accYMax != null && setup.accYMaxEnable)
        {
            final double accYMaxMetric = FLIRUnit.toMetricAcc(setup.accYMax.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL) >= accYMaxMetric)
            {
                flag |= ACC_Y_MAX;
            }
        }

        if (setup.accZMin != null && setup.accZMinEnable)
        {
            final double accZMinMetric = FLIRUnit.toMetricAcc(setup.accZMin.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL) < accZMinMetric)
            {
                flag |= ACC_Z_MIN;
            }
        }
        if (setup.accZMax != null && setup.accZMaxEnable)
        {
            final double accZMaxMetric = FLIRUnit.toMetricAcc(setup.accZMax.doubleValue(), accelerationUnit);
            if (data.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL) >= accZMaxMetric)
            {
                flag |= ACC_Z_MAX;
            }
        }

        if (flag == 0) // no alarm, no show alarm
        {
            return null;
        }

        // At least one bit is set here: for example, a temperature of 50 against a tempMax
        // converting to 50 and X at 2.0 against an accXMax of 2.0 give 0x02 | 0x08 = 0x0A.
        FLIRSensorAlarm result = new FLIRSensorAlarm(setup);
        result.flag = flag;
        result.sensorData = data;

        return result;
    }

    @Override
    public String toString()
    {
        // Parts come in fixed order X, Y, Z, then temperature; either bit of a pair yields the
        // same part, showing the current value converted back to the setup's unit rather than
        // which limit was hit. Needs a non-null setup, which toAlarm guarantees but fromJson does
        // not check.
        String result = "";

        FLIRUnit.ACCELERATION accelerationUnit = setup.getAccelerationUnit();
        FLIRUnit.TEMPERATURE temperatureUnit = setup.getTemperatureUnit();

        int numPartStr = 0;
        if ((flag & ACC_X_MIN) != 0
                || (flag & ACC_X_MAX) != 0)
        {
            result += String.format("X Axis: %s%s",
                    StrUtil.toString(FLIRUnit.toAcc(sensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, FLIRVSensorData.DATA_TYPE.VEL), accelerationUnit)),
                    accelerationUnit.toString());

            numPartStr++;
        }


        if ((flag & ACC_Y_MIN) != 0
                || (flag & ACC_Y_MAX) != 0)
        {
            // numPartStr counts the parts already written, so a separator goes only between parts;
            // flag 0x09 gives "X Axis: …, Temperature: …".
            if (numPartStr > 0)
            {
                result += ", ";
            }
            result += String.format("Y Axis: %s%s",
                    StrUtil.toString(FLIRUnit.toAcc(sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, FLIRVSensorData.DATA_TYPE.VEL), accelerationUnit)),
                    accelerationUnit.toString());
            numPartStr++;
        }
        if ((flag & ACC_Z_MIN) != 0
                || (flag & ACC_Z_MAX) != 0)
        {
            if (numPartStr > 0)
            {
                result += ", ";
            }
            result += String.format("Z Axis: %s%s",
                    StrUtil.toString(FLIRUnit.toAcc(sensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, FLIRVSensorData.DATA_TYPE.VEL), accelerationUnit)),
                    accelerationUnit.toString());
            numPartStr++;
        }

        if ((flag & TEMP_MIN) != 0
                || (flag & TEMP_MAX) != 0)
        {
            if (numPartStr > 0)
            {
                result += ", ";
            }

            result += String.format("Temperature: %s%s",
                    StrUtil.toString(FLIRUnit.toTemp(sensorData.getTemperature(), temperatureUnit)),
                    temperatureUnit.toString());
        }
        return result;
    }

    public JSONObject toJsonObj()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("f", this.flag);
            // sensorData is dereferenced here, relying on the factories always setting it.
            jsonObject.put("s", this.sensorData.toJson());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "to json failed:" + e.toString());
        }

        return jsonObject;
    }

    /**
     * Returns null when a key is missing, the reading cannot be parsed or FLIRVSensorData.fromJson
     * returns null; the setup is stored as given, even when null.
     */
    static FLIRSensorAlarm fromJson(FLIRSensorAlarmSetup setup, JSONObject jsonObject)
    {
        FLIRSensorAlarm result = new FLIRSensorAlarm(setup);

        try
        {
            result.flag = jsonObject.getInt("f");
            final FLIRVSensorData sensorData = FLIRVSensorData.fromJson(jsonObject.getJSONObject("s"));
            if (sensorData == null)
            {
                return null;
            }
            result.sensorData = sensorData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
            return null;
        }

        return result;
    }

}
