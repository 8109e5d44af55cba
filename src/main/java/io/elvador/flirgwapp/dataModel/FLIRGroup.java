/*
 * Models a named group of assets under a gateway. addSensor routes a sensor to the asset named by
 * its assetName, creating that asset on first use. Renaming copies the new name into every sensor
 * of every asset before asking the gateway to save.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import io.elvador.flirgwapp.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class FLIRGroup
{
    private static final String TAG = "FLIRGroup";
    String name;

    FLIRGateway gateway;

    List<FLIRAsset> assetList = new ArrayList<>();

    public FLIRGroup(String name)
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        for (FLIRAsset asset : assetList)
        {
            for (FLIRVSensor sensor : asset.sensorList)
            {
                sensor.groupName = name;
            }
        }
        if (gateway != null)
        {
            gateway.saveConfig();
        }
    }

    public List<FLIRAsset> getAssetList()
    {
        return assetList;
    }

    void addAsset(FLIRAsset asset)
    {
        assetList.add(asset);
    }

    /**
     * Only detaches the asset from this group: its sensors stay on the gateway's flat list and
     * nothing is saved, unlike FLIRGateway.deleteAsset.
     */
    public void deleteAsset(FLIRAsset assetToDelete)
    {
        if (!assetList.contains(assetToDelete))
        {
            Log.e(TAG, "delete asset failed, asset not in this group");
            return;
        }

        assetList.remove(assetToDelete);
    }

    /**
     * A sensor without a valid assetName is placed in, and renamed to, "Default"; new assets start
     * with an empty type and the first registry standard, Class 1.
     */
    void addSensor(FLIRVSensor sensor)
    {
        String assetName = sensor.assetName;
        if (!StrUtil.isValid(assetName))
        {
            assetName = "Default";
            sensor.assetName = assetName;
        }
        FLIRAsset currentAsset = null;
        for (FLIRAsset asset : assetList)
        {
            if (asset.name.equals(assetName))
            {
                currentAsset = asset;
                break;
            }
        }

        if (currentAsset == null)
        {
            currentAsset = new FLIRAsset(assetName, this, "", FLIRISOStandard.all().get(0));
            assetList.add(currentAsset);
        }

        currentAsset.addSensor(sensor);
    }
}
