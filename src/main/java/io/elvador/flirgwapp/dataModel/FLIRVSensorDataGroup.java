/*
 * Groups one sensor reading with a start and end timestamp, a count and a data timestamp, all
 * public fields set by callers.
 */
package io.elvador.flirgwapp.dataModel;

import java.util.Date;

public class FLIRVSensorDataGroup {
    public long startTs;
    public long endTs;

    public FLIRVSensorData sensorData;
    public int count = 0;
    public long dataTs = 0;

    public Date getStartTime(){
        return new Date(startTs);
    }

    public Date getEndTime(){
        return new Date(endTs);
    }

}
