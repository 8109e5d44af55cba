/*
 * Provides a fixed registry of five standards, each a name with min and max bounds, built lazily
 * into one shared static list on the first all() call. The constructor is private, so every
 * instance is a registry entry. JSON stores only the name, and fromJson maps it back to the
 * matching entry, falling back to the last one, Customized.
 */
package io.elvador.flirgwapp.dataModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FLIRISOStandard
{
    private static List<FLIRISOStandard> allStandards = new ArrayList<>();

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every later caller.
     */
    public static  List<FLIRISOStandard> all()
    {
        initAllStandard();
        return allStandards;
    }

    String name;
    double min;
    double max;

    public String getName() {
        return name;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public JSONObject toJsonObj()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
    public static FLIRISOStandard fromJson(JSONObject jsonObject)
    {
        List<FLIRISOStandard> myAllStandard = all();
        // The last entry, Customized, is returned for a missing or null name, for a read failure
        // that leaves name empty, or for any unmatched name.
        FLIRISOStandard result = myAllStandard.get(myAllStandard.size() - 1);

        if (jsonObject.isNull("name"))
        {
            return result;
        }

        String name = "";
        try
        {
            name = jsonObject.getString("name");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        for (FLIRISOStandard standard : myAllStandard)
        {
            // Matching is exact: "Class 3" yields the 0 to 1.80 entry, while "class 3" falls back
            // to Customized.
            if (standard.getName().equals(name))
            {
                result = standard;
                break;
            }
        }

        return result;
    }
    private FLIRISOStandard(String name, double min, double max)
    {
        this.name = name;
        this.min = min;
        this.max = max;
    }

    ////////// Private methods ///////////
    private static void initAllStandard()
    {
        // Once the list is filled this returns at once, so the five entries are added only on the
        // first call.
        if (allStandards.size() > 0)
        {
            return;
        }

        FLIRISOStandard class1 = new FLIRISOStandard("Class 1", 0, 0.71);
        allStandards.add(class1);

        FLIRISOStandard class2 = new FLIRISOStandard("Class 2", 0, 1.12);
        allStandards.add(class2);

        FLIRISOStandard class3 = new FLIRISOStandard("Class 3", 0, 1.80);
        allStandards.add(class3);

        FLIRISOStandard class4 = new FLIRISOStandard("Class 4", 0, 2.80);
        allStandards.add(class4);

        FLIRISOStandard customized = new FLIRISOStandard("Customized", -1, -1);
        allStandards.add(customized);
    }

    /////////// End of private methods ////////////

}
