/*
 * Holds one set of alarm limits for a sensor: optional min/max thresholds for X, Y and Z
 * acceleration and for temperature, each with its own enable flag, plus the unit the values are in
 * and an ISO standard. Setters check ranges, convert stored limits when the unit changes, and set
 * id to the current time on each accepted edit, so id works as a modification stamp. Units start
 * as NONE and are resolved lazily from the app-wide defaults in FLIRUnit, and choosing a unit also
 * updates those defaults. toJsonObj and fromJson round-trip the whole setup, fromFile reads that
 * JSON from disk, and toString(int) builds alarm text for a bitmask of limits.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import io.elvador.flirgwapp.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FLIRSensorAlarmSetup {
    private static final String TAG = "FLIRSensorAlarmSetup";
    /**
     * Unit of the six acceleration limits; NONE until getAccelerationUnit first resolves it from
     * FLIRUnit's default.
     */
    private FLIRUnit.ACCELERATION accelerationUnit;
    /**
     * Unit of the two temperature limits; NONE until getTemperatureUnit first resolves it from
     * FLIRUnit's default.
     */
    private FLIRUnit.TEMPERATURE temperatureUnit;
    /**
     * Set to the current time in milliseconds on creation and on every accepted edit; fromJson
     * restores a saved value instead.
     */
    long id;

    FLIRVSensor sensor;

    FLIRISOStandard isoStandard;

    /**
     * A null limit means unset; set limits are stored in the current acceleration unit, not always
     * in mm/s.
     */
    Number accXMin = null;
    Number accXMax = null;
    Number accYMin = null;
    Number accYMax = null;
    Number accZMin = null;
    Number accZMax = null;

    /**
     * Temperature limits, null when unset, stored in the current temperature unit.
     */
    Number tempMin = null;
    Number tempMax = null;

    /**
     * True when at least one limit is set; enable flags are not consulted, so a setup whose set
     * limits are all disabled still counts as valid.
     */
    public boolean isValid() {
        return accXMin != null || accXMax != null || accYMin != null || accYMax != null || accZMin != null ||
                accZMax != null || tempMin != null || tempMax != null;
    }

    /**
     * Builds a new setup that shares the same sensor and ISO standard objects and copies units,
     * limits and flags; the copy gets a fresh id from the constructor rather than this one's id.
     * Units are copied as stored, so an unresolved NONE stays NONE.
     */
    public FLIRSensorAlarmSetup deepDuplicate() {
        FLIRSensorAlarmSetup duplicate = new FLIRSensorAlarmSetup(sensor, isoStandard);
        duplicate.accelerationUnit = accelerationUnit;
        duplicate.temperatureUnit = temperatureUnit;

        duplicate.accXMin = accXMin;
        duplicate.accXMax = accXMax;
        duplicate.accYMin = accYMin;
        duplicate.accYMax = accYMax;
        duplicate.accZMin = accZMin;
        duplicate.accZMax = accZMax;

        duplicate.tempMin = tempMin;
        duplicate.tempMax = tempMax;

        duplicate.accXMinEnable = accXMinEnable;
        duplicate.accXMaxEnable = accXMaxEnable;
        duplicate.accYMinEnable = accYMinEnable;
        duplicate.accYMaxEnable = accYMaxEnable;
        duplicate.accZMinEnable = accZMinEnable;
        duplicate.accZMaxEnable = accZMaxEnable;
        duplicate.tempMinEnable = tempMinEnable;
        duplicate.tempMaxEnable = tempMaxEnable;
        return duplicate;
    }

    public void setIsoStandard(FLIRISOStandard isoStandard) {
        this.isoStandard = isoStandard;
    }

    public FLIRISOStandard getIsoStandard() {
        return isoStandard;
    }

    public FLIRUnit.ACCELERATION getAccelerationUnit() {
        // Resolves NONE to the current app default once and keeps it, so a later change of the
        // default does not alter this setup's unit.
        if (accelerationUnit == FLIRUnit.ACCELERATION.NONE) {
            accelerationUnit = FLIRUnit.getDefaultAcc();
        }
        return accelerationUnit;
    }

    public FLIRUnit.TEMPERATURE getTemperatureUnit() {
        // Same lazy resolution as the acceleration unit, using FLIRUnit's default temperature
        // unit.
        if (temperatureUnit == FLIRUnit.TEMPERATURE.NONE) {
            temperatureUnit = FLIRUnit.getDefaultTemp();
        }
        return temperatureUnit;
    }

    public Number getAccXMin() {
        return accXMin;
    }

    public Number getAccXMax() {
        return accXMax;
    }

    public Number getAccYMin() {
        return accYMin;
    }

    public Number getAccYMax() {
        return accYMax;
    }

    public Number getAccZMin() {
        return accZMin;
    }

    public Number getAccZMax() {
        return accZMax;
    }

    public Number getTempMin() {
        return tempMin;
    }

    public Number getTempMax() {
        return tempMax;
    }

    public boolean getAccXMinEnable() {
        return accXMinEnable;
    }

    public boolean getAccXMaxEnable() {
        return accXMaxEnable;
    }

    public boolean getAccYMinEnable() {
        return accYMinEnable;
    }

    public boolean getAccYMaxEnable() {
        return accYMaxEnable;
    }

    public boolean getAccZMinEnable() {
        return accZMinEnable;
    }

    public boolean getAccZMaxEnable() {
        return accZMaxEnable;
    }

    public boolean getTempMinEnable() {
        return tempMinEnable;
    }

    public boolean getTempMaxEnable() {
        return tempMaxEnable;
    }

    /**
     * Enable flags default to true and are independent of whether the matching limit is set.
     */
    boolean accXMinEnable = true;
    boolean accXMaxEnable = true;
    boolean accYMinEnable = true;
    boolean accYMaxEnable = true;
    boolean accZMinEnable = true;
    boolean accZMaxEnable = true;
    boolean tempMinEnable = true;
    boolean tempMaxEnable = true;

    public FLIRVSensor getSensor() {
        return sensor;
    }

    /**
     * A null isoStandard falls back to the first entry of FLIRISOStandard.all(). Units start as
     * NONE so the getters pick the app defaults on first use.
     */
    FLIRSensorAlarmSetup(FLIRVSensor sensor, FLIRISOStandard isoStandard) {
        this.sensor = sensor;
        if (isoStandard == null) {
            this.isoStandard = FLIRISOStandard.all().get(0);
        } else {
            this.isoStandard = isoStandard;
        }
        this.id = System.currentTimeMillis();
        this.accelerationUnit = FLIRUnit.ACCELERATION.NONE;
        this.temperatureUnit = FLIRUnit.TEMPERATURE.NONE;
    }

    public void setAccelerationUnit(FLIRUnit.ACCELERATION accelerationUnit) {
        // Calling the getter resolves NONE first, so choosing the unit already in effect returns
        // here without converting values, touching the default or changing id.
        if (getAccelerationUnit() == accelerationUnit) {
            return;
        }
        this.accelerationUnit = accelerationUnit;
        // Also makes this unit the app-wide default, so setups created later start in it.
        FLIRUnit.setDefaultAcc(accelerationUnit);

        // Limits are converted so they keep the same physical value: switching to in/s divides by
        // 25.4 (25.4 mm/s becomes 1.0), while any other target multiplies by 25.4, treating the
        // old values as in/s.
        if (this.accelerationUnit == FLIRUnit.ACCELERATION.INCHS) {
            if (accXMin != null) {
                this.accXMin = FLIRUnit.toAcc(accXMin.doubleValue(), accelerationUnit);
            }
            if (accYMin != null) {
                this.accYMin = FLIRUnit.toAcc(accYMin.doubleValue(), accelerationUnit);
            }
            if (accZMin != null) {
                this.accZMin = FLIRUnit.toAcc(accZMin.doubleValue(), accelerationUnit);
            }
            if (accXMax != null) {
                this.accXMax = FLIRUnit.toAcc(accXMax.doubleValue(), accelerationUnit);
            }
            if (accYMax != null) {
                this.accYMax = FLIRUnit.toAcc(accYMax.doubleValue(), accelerationUnit);
            }
            if (accZMax != null) {
                this.accZMax = FLIRUnit.toAcc(accZMax.doubleValue(), accelerationUnit);
            }
        } else {
            if (accXMin != null) {
                this.accXMin = FLIRUnit.toMetricAcc(accXMin.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
            if (accYMin != null) {
                this.accYMin = FLIRUnit.toMetricAcc(accYMin.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
            if (accZMin != null) {
                this.accZMin = FLIRUnit.toMetricAcc(accZMin.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
            if (accXMax != null) {
                this.accXMax = FLIRUnit.toMetricAcc(accXMax.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
            if (accYMax != null) {
                this.accYMax = FLIRUnit.toMetricAcc(accYMax.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
            if (accZMax != null) {
                this.accZMax = FLIRUnit.toMetricAcc(accZMax.doubleValue(), FLIRUnit.ACCELERATION.INCHS);
            }
        }

        setModify();
    }

    public void setTemperatureUnit(FLIRUnit.TEMPERATURE temperatureUnit) {
        if (getTemperatureUnit() == temperatureUnit) {
            return;
        }
        this.temperatureUnit = temperatureUnit;
        FLIRUnit.setDefaultTemp(temperatureUnit);

        // Same approach for temperature: switching to °F maps each limit through x*9/5+32 (100
        // becomes 212), any other target through (x-32)*5/9, treating the old values as °F.
        if (this.temperatureUnit == FLIRUnit.TEMPERATURE.F) {
            if (tempMin != null) {
                this.tempMin = FLIRUnit.toTemp(tempMin.doubleValue(), temperatureUnit);
            }
            if (tempMax != null) {
                this.tempMax = FLIRUnit.toTemp(tempMax.doubleValue(), temperatureUnit);
            }
        } else {
            if (tempMin != null) {
                this.tempMin = FLIRUnit.toMetricTemp(tempMin.doubleValue(), FLIRUnit.TEMPERATURE.F);
            }
            if (tempMax != null) {
                this.tempMax = FLIRUnit.toMetricTemp(tempMax.doubleValue(), FLIRUnit.TEMPERATURE.F);
            }
        }

        setModify();
    }

    /**
     * Either bound may be null to leave that side open; when both are given, min must be strictly
     * below max or the call is silently ignored, keeping the old pair and id (5 and 5 are
     * rejected). Values are taken as already in the current unit.
     */
    public void setAccX(Number accXMin, Number accXMax) {
        if (accXMin != null && accXMax != null) {
            if (accXMin.doubleValue() >= accXMax.doubleValue()) {
                return;
            }
        }
        this.accXMin = accXMin;
        this.accXMax = accXMax;
        setModify();
    }

    /**
     * Same rule as setAccX, for the Y axis.
     */
    public void setAccY(Number accYMin, Number accYMax) {
        if (accYMin != null && accYMax != null) {
            if (accYMin.doubleValue() >= accYMax.doubleValue()) {
                return;
            }
        }
        this.accYMin = accYMin;
        this.accYMax = accYMax;
        setModify();
    }

    /**
     * Same rule as setAccX, for the Z axis.
     */
    public void setAccZ(Number accZMin, Number accZMax) {
        if (accZMin != null && accZMax != null) {
            if (accZMin.doubleValue() >= accZMax.doubleValue()) {
                return;
            }
        }
        this.accZMin = accZMin;
        this.accZMax = accZMax;
        setModify();
    }

    /**
     * Same rule as setAccX, with values in the current temperature unit.
     */
    public void setTemperature(Number tempMin, Number tempMax) {
        if (tempMin != null && tempMax != null) {
            if (tempMin.doubleValue() >= tempMax.doubleValue()) {
                return;
            }
        }
        this.tempMin = tempMin;
        this.tempMax = tempMax;
        setModify();
    }

    /**
     * Each enable setter stores the flag and refreshes id even when the value does not change.
     */
    public void setAccXMinEnable(boolean accXMinEnable) {
        this.accXMinEnable = accXMinEnable;
        setModify();
    }

    public void setAccXMaxEnable(boolean accXMaxEnable) {
        this.accXMaxEnable = accXMaxEnable;
        setModify();
    }

    public void setAccYMinEnable(boolean accYMinEnable) {
        this.accYMinEnable = accYMinEnable;
        setModify();
    }

    public void setAccYMaxEnable(boolean accYMaxEnable) {
        this.accYMaxEnable = accYMaxEnable;
        setModify();
    }

    public void setAccZMinEnable(boolean accZMinEnable) {
        this.accZMinEnable = accZMinEnable;
        setModify();
    }

    public void setAccZMaxEnable(boolean accZMaxEnable) {
        this.accZMaxEnable = accZMaxEnable;
        setModify();
    }

    public void setTempMinEnable(boolean tempMinEnable) {
        this.tempMinEnable = tempMinEnable;
        setModify();
    }

    public void setTempMaxEnable(boolean tempMaxEnable) {
        this.tempMaxEnable = tempMaxEnable;
        setModify();
    }

    // update id while editing setup.
    private void setModify() {
        // Millisecond resolution, so two edits within the same millisecond leave id with the same
        // value.
        this.id = System.currentTimeMillis();
    }

    // type bits: 0x1/0x2 temperature min/max, 0x4..0x80 X/Y/Z axis min/max
    public String toString(int type) {
        // Reads the unit fields directly, without resolving NONE through the getters; FLIRUnit
        // prints any unit other than MMS or C as in/s or °F.
        FLIRUnit.ACCELERATION accUnit = accelerationUnit;
        FLIRUnit.TEMPERATURE tempUnit = temperatureUnit;
        String stringVal = "";
        // count records whether a part has already been appended, so each later part is preceded
        // by ", ".
        int count = 0;
        // Each set bit requires its limit to be non-null, since doubleValue() is called on it;
        // bits for X min and temperature max give text of the form "X Axis < {value}mm/s,
        // Temperature > {value}°C".
        if ((type & FLIRSensorAlarm.ACC_X_MIN) != 0) {
            stringVal += String.format("X Axis < %s%s", StrUtil.toString(getAccXMin().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.ACC_X_MAX) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("X Axis > %s%s", StrUtil.toString(getAccXMax().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.ACC_Y_MIN) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Y Axis < %s%s", StrUtil.toString(getAccYMin().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.ACC_Y_MAX) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Y Axis > %s%s", StrUtil.toString(getAccYMax().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.ACC_Z_MIN) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Z Axis < %s%s", StrUtil.toString(getAccZMin().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.ACC_Z_MAX) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Z Axis > %s%s", StrUtil.toString(getAccZMax().doubleValue()), accUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.TEMP_MIN) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Temperature < %s%s", StrUtil.toString(getTempMin().doubleValue()), tempUnit.toString());
            count++;
        }
        if ((type & FLIRSensorAlarm.TEMP_MAX) != 0) {
            if (count > 0) {
                stringVal += ", ";
            }
            stringVal += String.format("Temperature > %s%s", StrUtil.toString(getTempMax().doubleValue()), tempUnit.toString());
        }
        return stringVal;
    }

    public JSONObject toJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            // Units are written through the getters, so an unresolved NONE is saved as the current
            // default's code (0 or 1).
            obj.put("accUnit", this.getAccelerationUnit().toInt());
            obj.put("tempUnit", this.getTemperatureUnit().toInt());
            // Unset limits are written as JSONObject.NULL, so every key is present even when its
            // value is empty.
            obj.put("accXMin", (accXMin == null) ? JSONObject.NULL : accXMin);
            obj.put("accXMax", (accXMax == null) ? JSONObject.NULL : accXMax);
            obj.put("accYMin", (accYMin == null) ? JSONObject.NULL : accYMin);
            obj.put("accYMax", (accYMax == null) ? JSONObject.NULL : accYMax);
            obj.put("accZMin", (accZMin == null) ? JSONObject.NULL : accZMin);
            obj.put("accZMax", (accZMax == null) ? JSONObject.NULL : accZMax);
            obj.put("tempMin", (tempMin == null) ? JSONObject.NULL : tempMin);
            obj.put("tempMax", (tempMax == null) ? JSONObject.NULL : tempMax);

            // Flags are always written, so fromJson can restore disabled limits.
            obj.put("accXMinEnable", accXMinEnable);
            obj.put("accXMaxEnable", accXMaxEnable);
            obj.put("accYMinEnable", accYMinEnable);
            obj.put("accYMaxEnable", accYMaxEnable);
            obj.put("accZMinEnable", accZMinEnable);
            obj.put("accZMaxEnable", accZMaxEnable);
            obj.put("tempMinEnable", tempMinEnable);
            obj.put("tempMaxEnable", tempMaxEnable);

            obj.put("isoStandard", (isoStandard == null) ? JSONObject.NULL : isoStandard.toJsonObj());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static FLIRSensorAlarmSetup fromJson(FLIRVSensor sensor, JSONObject obj) {
        // Starts from a setup with the fallback ISO standard and default-true flags; each field
        // below overrides it only when its key is present and non-null, since isNull is also true
        // for a missing key.
        FLIRSensorAlarmSetup setup = new FLIRSensorAlarmSetup(sensor, null);
        try {
            if (obj.isNull("id")) {
                setup.id = System.currentTimeMillis();
            } else {
                setup.id = obj.getLong("id");
            }

            // accUnit and tempUnit are required: a missing key throws JSONException and the method
            // returns null. from maps code 0 to mm/s or °C and any other code to in/s or °F.
            setup.accelerationUnit = FLIRUnit.ACCELERATION.from(obj.getInt("accUnit"));
            setup.temperatureUnit = FLIRUnit.TEMPERATURE.from(obj.getInt("tempUnit"));
            if (!obj.isNull("accXMin")) {
                // Limits come back as Double values in whatever unit accUnit and tempUnit named;
                // no conversion happens here.
                setup.accXMin = obj.getDouble("accXMin");
            }
            if (!obj.isNull("accXMax")) {
                setup.accXMax = obj.getDouble("accXMax");
            }
            if (!obj.isNull("accYMin")) {
                setup.accYMin = obj.getDouble("accYMin");
            }
            if (!obj.isNull("accYMax")) {
                setup.accYMax = obj.getDouble("accYMax");
            }
            if (!obj.isNull("accZMin")) {
                setup.accZMin = obj.getDouble("accZMin");
            }
            if (!obj.isNull("accZMax")) {
                setup.accZMax = obj.getDouble("accZMax");
            }
            if (!obj.isNull("tempMin")) {
                setup.tempMin = obj.getDouble("tempMin");
            }
            if (!obj.isNull("tempMax")) {
                setup.tempMax = obj.getDouble("tempMax");
            }

            // A missing or null flag keeps its default of true.
            if (!obj.isNull("accXMinEnable")) {
                setup.accXMinEnable = obj.getBoolean("accXMinEnable");
            }
            if (!obj.isNull("accXMaxEnable")) {
                setup.accXMaxEnable = obj.getBoolean("accXMaxEnable");
            }
            if (!obj.isNull("accYMinEnable")) {
                setup.accYMinEnable = obj.getBoolean("accYMinEnable");
            }
            if (!obj.isNull("accYMaxEnable")) {
                setup.accYMaxEnable = obj.getBoolean("accYMaxEnable");
            }
            if (!obj.isNull("accZMinEnable")) {
                setup.accZMinEnable = obj.getBoolean("accZMinEnable");
            }
            if (!obj.isNull("accZMaxEnable")) {
                setup.accZMaxEnable = obj.getBoolean("accZMaxEnable");
            }
            if (!obj.isNull("tempMinEnable")) {
                setup.tempMinEnable = obj.getBoolean("tempMinEnable");
            }
            if (!obj.isNull("tempMaxEnable")) {
                setup.tempMaxEnable = obj.getBoolean("tempMaxEnable");
            }

            if (!obj.isNull("isoStandard")) {
                // Replaces the constructor's fallback standard only when the JSON carries one.
                setup.isoStandard = FLIRISOStandard.fromJson(obj.getJSONObject("isoStandard"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
            // Any JSON error discards the partial setup and yields null.
            return null;
        }
        return setup;
    }

    /**
     * Loads a setup saved as a single JSON object; the result has no sensor attached, and any read
     * or parse error yields null.
     */
    public static FLIRSensorAlarmSetup fromFile(String filepath) {
        String jsonString = null;
        try {
            File jsonFile = new File(filepath);
            FileInputStream stream = new FileInputStream(jsonFile);
            // The buffer is sized from available() and filled by one read call, then decoded as
            // UTF-8.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
            return null;
        }

        try {
            // Parsing is separate from reading, so a malformed file is logged and returns null
            // like a missing one.
            return fromJson(null, new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.toString());
            return null;
        }
    }
}
