/*
 * Static pass-throughs for building and wiring up gateways, sensors, servers and asset groups.
 * Each method forwards to one member call or field assignment on the object passed in.
 * newFakeGateways returns a single gateway set to localhost. The two-argument newStandAloneGw
 * returns null instead of the gateway when init with the access code fails.
 */
package io.elvador.flirgwapp.dataModel;

import java.util.ArrayList;
import java.util.List;

public class ModuleBrigde {
    public static void addSensor(FLIRGateway gw, FLIRVSensor s){
        gw.addSensor(s);
    }

    public static void setRootFolder(FLIRWinServer server, String s){
        server.rootFolder = s;
    }
    public static void setSensorGwName(FLIRVSensor s, String n){
        s.gwName = n;
    }

    public static List<FLIRGateway> newFakeGateways(){
        List<FLIRGateway> gateways = new ArrayList<>();
        gateways.add(newStandAloneGw("Test1","Test1","localhost"));
        return gateways;
    }

    public static FLIRTcpGateway newStandAloneGw(String id, String name,String ip){
        FLIRTcpGateway gw = new FLIRTcpGateway(id,name);
        gw.setIp(ip);
        return gw;
    }

    public static FLIRTcpGateway newStandAloneGw(String id, String accessCode){
        FLIRTcpGateway gw = new FLIRTcpGateway(id,"");
        boolean success = gw.init(accessCode,true);
       return success?gw:null;
    }

    public static void saveConfig(FLIRGateway gw){
        gw.saveConfig();
    }
    public static void saveConfigToLocal(FLIRGateway gw){
        gw.saveConfigToLocal();
    }



    public static void addAsset(FLIRGroup g, FLIRAsset a){
        g.addAsset(a);
    }

    public static void setAlarmSetup(FLIRVSensor s, FLIRSensorAlarmSetup a){
        s.setAlarmSetup(a);
    }

}
