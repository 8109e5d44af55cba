/*
 * Defines the acceleration and temperature unit enums with their stored int codes, conversions
 * between metric (mm/s, °C) and imperial units, and app-wide default units kept in static fields.
 * init loads the defaults from the "FLIRUnit" shared preferences and should run before the
 * defaults are read, otherwise MMS and C are used. The setters write each change back through
 * AppSystem.getContext().
 */
package io.elvador.flirgwapp.dataModel;

import android.content.Context;
import android.content.SharedPreferences;

import io.elvador.flirgwapp.AppSystem;

public class FLIRUnit {
    public enum ACCELERATION {
        NONE(-1),
        MMS(0),
        INCHS(1);

        private final int value;
        ACCELERATION(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Only code 0 yields MMS; every other code, including -1 for NONE, yields INCHS.
         */
        public static ACCELERATION from(int value) {
            if (value == MMS.value) {
                return MMS;
            }
            return INCHS;
        }

        @Override
        public String toString() {
            // Any unit other than MMS, NONE included, prints as in/s.
            if (value == MMS.value) {
                return "mm/s";
            }
            return "in/s";
        }
    }

    public enum TEMPERATURE {
        NONE(-1),
        C(0),
        F(1);

        private final int value;
        TEMPERATURE(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Only code 0 yields C; any other code yields F.
         */
        public static TEMPERATURE from(int value) {
            if (value == C.value) {
                return C;
            }
            return F;
        }

        @Override
        public String toString() {
            // Any unit other than C, NONE included, prints as °F.
            if (value == C.value) {
                return "\u00B0C";
            }
            return "\u00B0F";
        }
    }

    private static ACCELERATION defaultAcc = ACCELERATION.MMS;
    private static TEMPERATURE defaultTemp = TEMPERATURE.C;
    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FLIRUnit",  Context.MODE_PRIVATE);
        defaultAcc = ACCELERATION.from(preferences.getInt("defaultAcc", ACCELERATION.MMS.value));
        defaultTemp = TEMPERATURE.from(preferences.getInt("defaultTemp", TEMPERATURE.C.value));
    }

    /**
     * Only C passes through unchanged; any other unit, NONE included, is treated as °F, so 212
     * becomes 100.
     */
    public static double toMetricTemp(double temp, FLIRUnit.TEMPERATURE temperature) {
        if (temperature == FLIRUnit.TEMPERATURE.C) {
            return temp;
        }
        return (temp - 32.0) * 5.0 / 9.0;
    }

    public static double toTemp(double metric, FLIRUnit.TEMPERATURE temperature) {
        if (temperature == FLIRUnit.TEMPERATURE.C) {
            return metric;
        }
        return metric * 9.0 / 5.0 + 32.0;
    }

    /**
     * Only MMS passes through unchanged; otherwise the value is taken as in/s, so 2 in/s becomes
     * 50.8 mm/s.
     */
    public static double toMetricAcc(double acc, FLIRUnit.ACCELERATION acceleration) {
        if (acceleration == FLIRUnit.ACCELERATION.MMS) {
            return acc;
        }
        return acc * 25.4;
    }

    /**
     * Inverse of toMetricAcc: 50.8 mm/s becomes 2 in/s.
     */
    public static double toAcc(double metric, FLIRUnit.ACCELERATION acceleration) {
        if (acceleration == FLIRUnit.ACCELERATION.MMS) {
            return metric;
        }
        return metric / 25.4;
    }

    public static ACCELERATION getDefaultAcc() {
        return defaultAcc;
    }

    public static TEMPERATURE getDefaultTemp() {
        return defaultTemp;
    }

    public static void setDefaultAcc(ACCELERATION acceleration) {
        // Returning early for an unchanged value avoids a preferences write; commit() writes
        // synchronously.
        if (defaultAcc == acceleration) {
            return;
        }
        defaultAcc = acceleration;

        SharedPreferences preferences = AppSystem.getContext().getSharedPreferences("FLIRUnit",  Context.MODE_PRIVATE);
        preferences.edit().putInt("defaultAcc", defaultAcc.value).commit();
    }

    public static void setDefaultTemp(TEMPERATURE temperature) {
        // Same as setDefaultAcc, for the temperature unit.
        if (defaultTemp == temperature) {
            return;
        }
        defaultTemp = temperature;

        SharedPreferences preferences = AppSystem.getContext().getSharedPreferences("FLIRUnit",  Context.MODE_PRIVATE);
        preferences.edit().putInt("defaultTemp", defaultTemp.value).commit();
    }
}
