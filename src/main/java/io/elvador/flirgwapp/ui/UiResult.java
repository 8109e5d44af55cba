/*
 * Holds the integer result codes that the app's screens hand back through setResult and read in
 * onActivityResult. BACK is 0, the same value as Android's RESULT_CANCELED, so a screen that
 * finishes without setting a result reads as BACK. Every other code is a distinct value counting
 * up from 100000.
 */
package io.elvador.flirgwapp.ui;

public class UiResult {
    public static final int BACK = 0;
    public static final int SENSOR_FINISH_INSTALL = 100000;
    public static final int ADD_WIN_SERVER_SUCCESS = 100001;
    public static final int BACK_TO_CUR_GW_STATUS = 100002;
    public static final int EDIT_ASSET = 100003;
    public static final int DELETE_GROUP = 100004;
    public static final int DELETE_ASSET = 100005;
    public static final int DELETE_SENSOR = 100006;
    public static final int CONTINUE_INSTALL_FAILED_SENSORS = 100007;
    public static final int QUIT_INSTALL_FAILED_SENSORS = 100008;
    public static final int ALARM_SETUP_CHANGED = 100009;
    public static final int GW_ADDED = 100010;
    public static final int GW_WIFI_SET_FINISH = 100011;
    public static final int KEYIN_WIFI_INFO_FINISH = 100012;
    public static final int BACK_SENSOR_ADD_FAILED = 100013;
    public static final int BACK_CURRENT_SERVER_CONFIG_CHANGED = 100014;

}
