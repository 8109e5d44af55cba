/*
 * Grades a reading per axis against the sensor's ISO standard and combines the X, Y and Z grades
 * into one. The per-axis method compares velocity with three limits chosen by the standard's class
 * name, or falls back to the sensor's alarm flags. toDisplayString and toDisplayColor turn a grade
 * into text and a colour code.
 */
package io.elvador.flirgwapp.dataModel;

public class SensorHealth {
    public enum STATUS{
        NONE,
        GOOD,
        SATISFACTORY,
        UNSATISFACTORY,
        UNACCEPTABLE
    }

    /**
     * The overall status is the worst axis, except that NONE on any axis makes the whole result
     * NONE. For example, GOOD, SATISFACTORY and UNSATISFACTORY give UNSATISFACTORY.
     */
    public static STATUS toStatus(FLIRVSensor s, FLIRVSensorData data){
        STATUS sx = toStatus(s, data, FLIRVSensorData.DATA_SOURCE.X,  FLIRSensorAlarm.ACC_X_MIN | FLIRSensorAlarm.ACC_X_MAX);
        STATUS sy = toStatus(s, data, FLIRVSensorData.DATA_SOURCE.Y,  FLIRSensorAlarm.ACC_Y_MIN | FLIRSensorAlarm.ACC_Y_MAX);
        STATUS sz = toStatus(s, data, FLIRVSensorData.DATA_SOURCE.Z,  FLIRSensorAlarm.ACC_Z_MIN | FLIRSensorAlarm.ACC_Z_MAX);
        if(sx == STATUS.NONE || sy == STATUS.NONE || sz == STATUS.NONE){
            return STATUS.NONE;
        }
        if(sx == STATUS.UNACCEPTABLE || sy == STATUS.UNACCEPTABLE || sz == STATUS.UNACCEPTABLE){
            return STATUS.UNACCEPTABLE;
        }
        if(sx == STATUS.UNSATISFACTORY || sy == STATUS.UNSATISFACTORY || sz == STATUS.UNSATISFACTORY){
            return STATUS.UNSATISFACTORY;
        }
        if(sx == STATUS.SATISFACTORY || sy == STATUS.SATISFACTORY || sz == STATUS.SATISFACTORY){
            return STATUS.SATISFACTORY;
        }
        return STATUS.GOOD;
    }

    /**
     * mask selects this axis's alarm flag bits and is used only by the fallback for unknown
     * classes. A missing sensor, data, alarm setup or ISO standard gives NONE.
     */
    public static STATUS toStatus(FLIRVSensor s, FLIRVSensorData data, FLIRVSensorData.DATA_SOURCE source, int  mask){
        if(s==null  || data == null)
            return STATUS.NONE;
        if(s.getAlarmSetup() == null)
            return STATUS.NONE;
        FLIRISOStandard standard = s.getAlarmSetup().getIsoStandard();
        if(standard == null)
            return STATUS.NONE;


        STATUS result = STATUS.GOOD;

        // velocity thresholds per ISO class; unknown classes fall back to the alarm flags
        double limit = -1;
        if( standard.name.equals("Class 1"))
            limit = 4.5;
        else if( standard.name.equals("Class 2"))
            limit = 7.1;
        else if( standard.name.equals("Class 3"))
            limit = 11.2;
        if( standard.name.equals("Class 4"))
            limit = 18;
        // A name other than the four classes leaves limit at -1. Only two grades are then
        // possible: UNACCEPTABLE if the alarm has a flag for this axis, otherwise GOOD.
        if(limit < 0){
            FLIRSensorAlarm alarm = FLIRSensorAlarm.toAlarm(s.alarmSetup, data);
            if(alarm == null || (alarm.flag & mask) ==0){
                return STATUS.GOOD;
            }
            return STATUS.UNACCEPTABLE;
        }
        // The comparisons use >=, so a value equal to a limit falls in the worse band. Example for
        // Class 2 with velocity 3.0: below 7.1 but at least 2.8, so UNSATISFACTORY.
        if(data.getData(source, FLIRVSensorData.DATA_TYPE.VEL) >= limit){
            return STATUS.UNACCEPTABLE;
        }



        // Only the four named classes get this far, so the defaults, 1.8 here and 0.71 below, are
        // the Class 1 limits.
        limit = 1.8;
        if( standard.name.equals("Class 2"))
                limit = 2.8;
        else if( standard.name.equals("Class 3"))
            limit = 4.5;
        if( standard.name.equals("Class 4"))
            limit = 7.1;

        if(data.getData(source, FLIRVSensorData.DATA_TYPE.VEL) >= limit){
            return STATUS.UNSATISFACTORY;
        }

        limit = 0.71;
        if( standard.name.equals("Class 2"))
            limit = 1.12;
        else if( standard.name.equals("Class 3"))
            limit = 1.8;
        if( standard.name.equals("Class 4"))
            limit = 2.8;
        if(data.getData(source, FLIRVSensorData.DATA_TYPE.VEL) >= limit){
            return STATUS.SATISFACTORY;
        }

        return result;
    }

    /**
     * NONE and null give an empty string.
     */
    public static String toDisplayString(STATUS status){
        if(status == STATUS.GOOD)
            return "GOOD";
        else if(status == STATUS.SATISFACTORY)
            return "SATISFACTORY";
        else if(status == STATUS.UNSATISFACTORY)
            return "UNSATISFACTORY";
        else if(status == STATUS.UNACCEPTABLE)
            return "UNACCEPTABLE";
        return "";
    }

    /**
     * NONE and null fall through to "#FFFFFF".
     */
    public static String  toDisplayColor(STATUS status){
        if(status == STATUS.GOOD)
            return "#7ac943";
        else if(status == STATUS.SATISFACTORY)
            return "#3fa9f5";
        else if(status == STATUS.UNSATISFACTORY)
            return "#fbb03b";
        else if(status == STATUS.UNACCEPTABLE)
            return "#ed1c24";
        return "#FFFFFF";
    }


}
