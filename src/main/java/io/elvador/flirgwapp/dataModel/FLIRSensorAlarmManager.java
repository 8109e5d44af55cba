/*
 * Lazily created singleton that holds the recent alarm groups, kept newest start first, a separate
 * expired list, a count of unread recent groups, and listeners. alarmGroupUpdated adds a batch to
 * both lists. addAlarmGroup and addAlarmGroupToFirst add single groups to the recent list only.
 * Each of these three notifies every listener. unReadAlarmSize tracks only the recent list, so
 * every method that changes that list or a group's read state adjusts the counter with it.
 */
package io.elvador.flirgwapp.dataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FLIRSensorAlarmManager {



    public interface Listener{
        void alarmGroupUpdated();
    }

    private static FLIRSensorAlarmManager _instance = null;
    private FLIRSensorAlarmManager(){
    }

    public static FLIRSensorAlarmManager instance(){
        if (_instance == null)
            _instance = new FLIRSensorAlarmManager();
        return _instance;
    }

    List<Listener> listenerList = new ArrayList<>();
    public void addListener(Listener listener){
        listenerList.add(listener);
    }
    public void removeListener(Listener listener){
        listenerList.remove(listener);
    }
    List<FLIRSensorAlarmGroup> alarmGroupList = new ArrayList<>();
    List<FLIRSensorAlarmGroup> expiredAlarmGroupList = new ArrayList<>();
    public List<FLIRSensorAlarmGroup> getAlarmGroupList(){
        return alarmGroupList;
    }
    private int unReadAlarmSize = 0;
    public int getUnReadAlarmSize(){return unReadAlarmSize;}
    public List<FLIRSensorAlarmGroup> getExpiredAlarmGroupList(){ return expiredAlarmGroupList;}
    /**
     * The counter drops only if the group is in the recent list, because unread groups held only
     * in the expired list were never counted.
     */
    public void setRead(FLIRSensorAlarmGroup item) {
       if (item.isRead()) return;

       item.setRead(true);

       if (alarmGroupList.contains(item)){
           unReadAlarmSize--;
       }
    }
    public void removeAllRecentAlarmGroup(){
        alarmGroupList.clear();
        // The reset to zero is valid because the counter covers only the list just cleared.
        unReadAlarmSize = 0;
    }
    public void removeAlarmGroup(FLIRSensorAlarmGroup group){
        if (!alarmGroupList.contains(group)) return;

        alarmGroupList.remove(group);
        if (!group.isRead()){
            unReadAlarmSize--;
        }
    }
    public void removeExpiredAlarmGroup(FLIRSensorAlarmGroup group){
        expiredAlarmGroupList.remove(group);
    }
    public void removeAllExpiredAlarmGroup(){
        expiredAlarmGroupList.clear();
    }
    /**
     * Groups are matched by sensor id equality. Matches are collected first and removed
     * afterwards, since removing from a list while iterating it with for-each throws
     * ConcurrentModificationException.
     */
    public void removeSensorAlarms(FLIRVSensor sensor){
        List<FLIRSensorAlarmGroup> toDeleteList = new ArrayList<FLIRSensorAlarmGroup>();
        for (FLIRSensorAlarmGroup group: alarmGroupList){
            if (group.sensor.id.equals(sensor.id)){
                toDeleteList.add(group);
                if (!group.isRead()){
                    unReadAlarmSize--;
                }
            }
        }
        alarmGroupList.removeAll(toDeleteList);

        toDeleteList.clear();
        for (FLIRSensorAlarmGroup group: expiredAlarmGroupList){
            if (group.sensor.id.equals(sensor.id)){
                toDeleteList.add(group);
            }
        }
        expiredAlarmGroupList.removeAll(toDeleteList);
    }

    /**
     * The same group objects are added to both lists, so a group read here is also read in the
     * expired list. Only unread groups in the new batch raise the counter, and listeners hear of
     * the change after the counter is updated.
     */
    void alarmGroupUpdated(List<FLIRSensorAlarmGroup> groupList){
        alarmGroupList.addAll(groupList);
        // newest start time first
        Collections.sort(alarmGroupList, new Comparator<FLIRSensorAlarmGroup>() {
            @Override
            public int compare(FLIRSensorAlarmGroup o1, FLIRSensorAlarmGroup o2) {
                // Orders by descending start time. Equal starts compare as 0 and keep their
                // relative order, because Collections.sort is stable.
                if (o1.getStartTs() > o2.getStartTs())
                    return -1;
                else if (o1.getStartTs() < o2.getStartTs())
                    return 1;
                return 0;
            }
        });

        expiredAlarmGroupList.addAll(groupList);

        for(FLIRSensorAlarmGroup group: groupList){
            if (!group.isRead())
                unReadAlarmSize++;
        }

        for(Listener l: listenerList){
            l.alarmGroupUpdated();
        }
    }

    void addAlarmGroupToFirst(FLIRSensorAlarmGroup group){
        // The counter is raised even when the group is already marked read.
        unReadAlarmSize++;

        alarmGroupList.add(0, group);
        for(Listener l: listenerList){
            l.alarmGroupUpdated();
        }
    }

    // inserts the group keeping the list ordered by descending start time
    void addAlarmGroup(FLIRSensorAlarmGroup group){
        unReadAlarmSize++;

        // The group goes before the first one with a smaller start, so equal starts land after
        // existing ones. Example: with starts [300, 200, 100], a new group with start 250 goes to
        // index 1, and one with start 200 goes to index 2. If no group has a smaller start, it is
        // appended.
        int toAddIndex = alarmGroupList.size();
        long startTs = group.startTs;
        for (int i =0;i<alarmGroupList.size();i++){
            if (startTs > alarmGroupList.get(i).startTs){
                toAddIndex = i;
                break;
            }
        }
        alarmGroupList.add(toAddIndex, group);

        for(Listener l: listenerList){
            l.alarmGroupUpdated();
        }

    }
}
