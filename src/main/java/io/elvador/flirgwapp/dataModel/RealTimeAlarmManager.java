/*
 * Turns each incoming sensor reading into a real-time alarm, files it in the sensor's current
 * alarm group and tells the one registered listener. instance creates a single shared object on
 * first use, so the throttle in lastAlarmTime applies across all sensors. With the 600000 ms
 * period, alarms at 0, 4 and 11 minutes notify only at 0 and 11, yet all three are grouped.
 */
package io.elvador.flirgwapp.dataModel;

import java.util.Date;

public class RealTimeAlarmManager {
    public static RealTimeAlarmManager instance(){
        if(_instance == null)
            _instance = new RealTimeAlarmManager();
        return _instance;
    }
    static final int REAL_TIME_ALARM_PERIOD = 1000*60*10;

    public interface Listener{
        void alarmReceived(FLIRVSensor sensor, FLIRSensorAlarm alarm, FLIRSensorAlarmSetup setup);
    }
    private Listener listener;
    private Date lastAlarmTime;
    private static RealTimeAlarmManager _instance;

    public void setCurrentListener(Listener listener){
        this.listener = listener;
    }


    void sensorDataReceived(FLIRVSensor sensor, FLIRVSensorData data){
        if(!sensor.alarmSetup.isValid())
            return;

        FLIRSensorAlarm alarm = FLIRSensorAlarm.toAlarm(sensor.alarmSetup, data);
        if(alarm == null)
            return;
        // A new group is started and put first in the alarm manager's list whenever the sensor has
        // no group or tryAdd refuses the alarm.
        if(sensor.lastRealTimeAlarmGroup == null || !sensor.lastRealTimeAlarmGroup.tryAdd(alarm)) {
            sensor.lastRealTimeAlarmGroup = new FLIRSensorAlarmGroup(sensor,sensor.alarmSetup);
            sensor.lastRealTimeAlarmGroup.addAlarm(alarm);
            FLIRSensorAlarmManager.instance().addAlarmGroupToFirst(sensor.lastRealTimeAlarmGroup);
        }
        // notify the listener at most once per REAL_TIME_ALARM_PERIOD
        Date now = new Date();
        boolean canAlarm = (lastAlarmTime == null  ||  (now.getTime() - lastAlarmTime.getTime()) >  REAL_TIME_ALARM_PERIOD );
        if(canAlarm)
            lastAlarmTime = now;

        if(canAlarm){
            if(listener!=null)
                listener.alarmReceived(sensor,alarm,sensor.alarmSetup);
        }
    }

}
