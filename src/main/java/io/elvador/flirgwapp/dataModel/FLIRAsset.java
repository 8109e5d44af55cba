/*
 * Models one asset inside a group, holding its name, type, ISO standard and attached sensors;
 * renaming copies the name into each sensor and asks the owning gateway to save.
 */
package io.elvador.flirgwapp.dataModel;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FLIRAsset
{
    String name, type;
    FLIRGroup group;

    FLIRISOStandard isoStandard;

    List<FLIRVSensor> sensorList = new ArrayList<>();

    public FLIRAsset(String name, FLIRGroup group, String type, FLIRISOStandard isoStandard)
    {
        this.name = name;
        this.group = group;
        this.type = type;
        this.isoStandard = isoStandard;
    }

    public String getName() {
        return name;
    }

    /**
     * Sensors carry their own assetName, which FLIRGroup.addSensor uses to place them; group must
     * be non-null here since its gateway is read directly.
     */
    public void setName(String name) {
        this.name = name;
        for (FLIRVSensor sensor : sensorList)
        {
            sensor.assetName = name;
        }
        if (group.gateway != null)
        {
            group.gateway.saveConfig();
        }
    }

    /**
     * Returns the current time on every call; no modification time is stored.
     */
    public Date getModifyDate()
    {
        return new Date();
    }

    void addSensor(FLIRVSensor sensor)
    {
        sensorList.add(sensor);
    }

    public FLIRGroup getGroup()
    {
        return group;
    }

    public List<FLIRVSensor> getSensorList()
    {
        return sensorList;
    }

    public String getGroupName()
    {
        if (group == null)
        {
            return "";
        }
        return group.getName();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsoStandard(FLIRISOStandard isoStandard) {
        this.isoStandard = isoStandard;
    }

    /**
     * Falls back to the localized unspecified-type string when StrUtil.isValid rejects the stored
     * type, as with the empty type of group-created assets.
     */
    public String getType() {
        if (!StrUtil.isValid(this.type))
        {
            return AppSystem.getContext().getString(R.string.typeUnspecified);
        }
        return this.type;
    }
    public FLIRISOStandard getIsoStandard() {
        return isoStandard;
    }

}
