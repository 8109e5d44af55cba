/*
 * Shows one vibration sensor's readings on a horizontally scrollable chart of X, Y, Z and
 * temperature, with panels for current, minimum and maximum values, a health badge per axis, and a
 * popup for the selected chart point. The sensor and an optional centre timestamp are handed over
 * through the static init methods before the activity starts, because onCreate reads the static
 * sensor directly. onResume registers a data listener and, once the scroll view has a width, sizes
 * the chart and loads data for the chosen time window; onPause detaches the listener and stops
 * receiving. The axis toggles, the acceleration/velocity switch and the time-window switch all
 * lead into updateForCurrentDataType or prepareSensorData. Those two rebuild the chart scales and
 * text panels from the sensor's stored data and its alarm-setup units.
 */
package io.elvador.flirgwapp.ui.showGateway;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRGateway;
import io.elvador.flirgwapp.dataModel.FLIRSensorAlarm;
import io.elvador.flirgwapp.dataModel.FLIRUnit;
import io.elvador.flirgwapp.dataModel.FLIRVSensor;
import io.elvador.flirgwapp.dataModel.FLIRVSensorData;
import io.elvador.flirgwapp.dataModel.FLIRVSensorDataGroup;
import io.elvador.flirgwapp.dataModel.SensorHealth;
import io.elvador.flirgwapp.modeControl.CommonModeControl;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addSensor.AlarmEditActivity;
import io.elvador.flirgwapp.ui.common.AlarmNotificationsButton;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;
import io.elvador.flirgwapp.ui.common.CustomImageButton;
import io.elvador.flirgwapp.ui.common.DialogSensorUnitSetup;
import io.elvador.flirgwapp.ui.common.MyDialog;
import io.elvador.flirgwapp.util.StrUtil;

import java.util.Date;
import java.util.List;

public class ShowSensorDataActivity extends BaseActivity {
    /**
     * Time window for the chart; initDisplayTs turns the chosen value into the startTs and endTs
     * bounds passed to the chart.
     */
    enum DISPLAY_MODE {
        DM_1_HOUR,
        DM_8_HOUR,
        DM_ALL,
    }
    /**
     * Starts at one hour; the display-time radio group changes it and reloads the data each time.
     */
    DISPLAY_MODE displayMode = DISPLAY_MODE.DM_1_HOUR;

    /**
     * Static, so it is shared by every instance of this activity and must be set through init
     * before the activity is created; onCreate dereferences it with no null check.
     */
    private static FLIRVSensor sensor;
    /**
     * A value of -1 means the window ends at the current time; any other value makes initDisplayTs
     * centre the window on it, clamped so the window never ends after now.
     */
    private static long targetTs;
    public static void init(FLIRVSensor s) {
        // Passes -1, so the window ends at the current time.
        init(s, -1);
    }
    public static void init(FLIRVSensor s, long ts) {
        sensor = s;
        targetTs = ts;
    }

    CommonModeControl modeControl;
    SensorDataDrawView2 sensorDataDrawView;
    SensorDataDrawLeftView sensorDataDrawLeftView;
    SensorDataDrawRightView sensorDataDrawRightView;
    SensorSingleDataView sensorSingleDataView;
    /**
     * Window bounds in milliseconds, written by initDisplayTs and passed to startPrepareData; both
     * are -1 in the all-data mode.
     */
    long startTs, endTs;
    TextView tvTitle, tvGatewayName, tvSensorLocation;
    TextView tvTempMax, tvTempMin, tvTimeXMax, tvTimeXMin, tvAccelerationXMax, tvAccelerationXMin;
    TextView tvTimeYMax, tvTimeYMin, tvTimeZMax, tvTimeZMin, tvAccelerationYMax, tvAccelerationYMin, tvAccelerationZMax, tvAccelerationZMin;
    TextView tvTempNow, tvTimeXNow, tvTimeYNow, tvTimeZNow, tvAccelerationXNow, tvAccelerationYNow, tvAccelerationZNow;
    TextView tvStartTime, tvCollectedTime;
    TextView tvTemperate, tvVibration;
    TextView tvXAxis, tvYAxis, tvZAxis;
    TextView tvXHealth, tvYHealth, tvZHealth;
    TextView tvTemperature;
    Button btnEndSession;
    CustomImageButton btnMenu;
    View XAxisLayout, YAxisLayout, ZAxisLayout, TempLayout;
    HorizontalScrollView hScrollView;
    /**
     * One visibility flag per series. onCreate sets all four to true; each toggle listener flips
     * one and re-renders the text styles, the chart and the popup.
     */
    boolean isXDataShow, isYDataShow, isZDataShow, isTempDataShow;
    AlarmNotificationsButton frameLayout;
    /**
     * Reads the static isRealTimeAlarm, so it must be set before the activity is created. It runs
     * once, at the end of onCreate, so a later change takes effect only in a new instance.
     */
    private void initShowHide(){
        if (isRealTimeAlarm) {
            frameLayout.setVisibility(View.GONE);
            btnEndSession.setVisibility(View.GONE);
            btnMenu.setVisibility(View.GONE);
        } else {
            frameLayout.setVisibility(View.VISIBLE);
            btnEndSession.setVisibility(View.VISIBLE);
            btnMenu.setVisibility(View.VISIBLE);
        }
    }
    View btnShowFFT;
    View.OnClickListener onMenuClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ContextThemeWrapper applies popupMenuStyle to the popup, which the activity's
            // own theme would not give it. A new menu is built on every click.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(ShowSensorDataActivity.this, R.style.popupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_alarm_unit, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
            popupMenu.show();
        }
    };
    PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.itemAlarmSetup:
                    showAlarmSetup();
                    break;
                case R.id.itemUnit:
                    showUnitSetup();
                    break;
            }
            return false;
        }
    };
    /**
     * The flag is flipped first so that updateTextColor, the chart and updateSingleDataView all
     * read the new state; the popup then leaves out the hidden series.
     */
    View.OnClickListener onXAxisShowHide = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isXDataShow = !isXDataShow;
            updateTextColor();
            sensorDataDrawView.setXDataVisible(isXDataShow);
            updateSingleDataView();
        }
    };
    View.OnClickListener onYAxisShowHide = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isYDataShow = !isYDataShow;

            updateTextColor();
            sensorDataDrawView.setYDataVisible(isYDataShow);
            updateSingleDataView();
        }
    };
    View.OnClickListener onZAxisShowHide = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isZDataShow = !isZDataShow;

            updateTextColor();
            sensorDataDrawView.setZDataVisible(isZDataShow);
            updateSingleDataView();
        }
    };
    View.OnClickListener onTempShowHide = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isTempDataShow = !isTempDataShow;

            updateTextColor();
            sensorDataDrawView.setTempDataVisible(isTempDataShow);
            updateSingleDataView();
        }
    };
    /**
     * Public and static, so its value outlives any one instance until whoever set it resets it;
     * here it is read only by initShowHide.
     */
    public static boolean isRealTimeAlarm = false;

    RadioGroup.OnCheckedChangeListener onDisplayTimeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the group's checked id, not the checkedId argument. An unrecognised id leaves
            // displayMode unchanged but still reloads. Each reload shows a waiting dialog until
            // the chart has prepared its data.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.btnOneHour: displayMode = DISPLAY_MODE.DM_1_HOUR; break;
                case R.id.btnEightHour: displayMode = DISPLAY_MODE.DM_8_HOUR; break;
                case R.id.btnAll: displayMode = DISPLAY_MODE.DM_ALL; break;
            }
            prepareSensorData();
        }
    };
    /**
     * ACC values are shown raw in g. Every other type is passed through the unit helper's toAcc
     * with the alarm setup's acceleration unit and labelled with that unit's name.
     */
    FLIRVSensorData.DATA_TYPE dataType = FLIRVSensorData.DATA_TYPE.ACC;
    RadioGroup.OnCheckedChangeListener onDataTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.btnAcc: dataType = FLIRVSensorData.DATA_TYPE.ACC; break;
                case R.id.btnVel: dataType = FLIRVSensorData.DATA_TYPE.VEL; break;
            }
            // Reformats the popup for the new type, then rescales the chart and text panels;
            // updateForCurrentDataType also refreshes the popup.
            updateSingleDataView();
            updateForCurrentDataType();
            // The FFT entry is shown again only when the chart has data and a point is still
            // selected.
            if (sensorDataDrawView.dataList.size() > 0 && sensorDataDrawView.selectedNdx >= 0) {
                viewShowFFT.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Registered in onResume and removed in onPause and on the back paths. A new single reading
     * refreshes the current-value and min/max panels; a group update only redraws the chart.
     */
    FLIRVSensor.SensorDataListener sensorDataListener = new FLIRVSensor.SensorDataListener() {
        @Override
        public void sensorDataReceived(FLIRVSensor sensor, FLIRVSensorData sensorData) {
            updateCurrentSensorData(sensor, sensorData);
            updateMinMaxSensorData(sensor);
        }

        @Override
        public void sensorDataGroupUpdated(FLIRVSensor sensor, List<FLIRVSensorDataGroup> list) {
            sensorDataDrawView.invalidate();
        }
    };
    View.OnClickListener onShowFFTClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both guards return silently: there is no selection (negative index), or the index
            // lies beyond the chart's current list.
            if (sensorDataDrawView.selectedNdx < 0) {
                return;
            }
            if (sensorDataDrawView.selectedNdx >= sensorDataDrawView.dataList.size()) {
                return;
            }
            FLIRVSensorData data = sensorDataDrawView.dataList.get(sensorDataDrawView.selectedNdx).sensorData;
            // When the detail data is already loaded, the dialog opens at once. Otherwise the
            // sensor fills it asynchronously and the dialog opens only on error 0; a failure shows
            // nothing. The dialog gets the data type and axis flags as they are when it opens.
            if (data.isDetailDataValid()) {
                FFTDataDialog dialog = new FFTDataDialog();
                dialog.init(sensor, dataType, data, isXDataShow, isYDataShow, isZDataShow);
                dialog.show(getSupportFragmentManager(), "FFTDataDialog");
            } else {
                sensor.fillSensorData(data, new GeneralOnDone() {
                    @Override
                    public void onDone(Object sender, int error, Object data1) {
                        if (error == 0) {
                            FFTDataDialog dialog = new FFTDataDialog();
                            dialog.init(sensor, dataType, data, isXDataShow, isYDataShow, isZDataShow);
                            dialog.show(getSupportFragmentManager(), "FFTDataDialog");
                        }
                    }
                });
            }
        }
    };

    View viewShowFFT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, fills the title and the location path (group/asset/test point) from the
        // static sensor, and wires the listeners. No data is loaded here; onResume starts that
        // through initScrollView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sensor_data);
        tvTitle = findViewById(R.id.tvTitle);
        tvGatewayName = findViewById(R.id.tvGatewayName);
        tvSensorLocation = findViewById(R.id.tvSensorLocation);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvCollectedTime = findViewById(R.id.tvCollectedTime);
        tvVibration = findViewById(R.id.tvVibration);
        tvTemperate = findViewById(R.id.tvTemperate2);
        frameLayout = findViewById(R.id.frameLayout);
        btnEndSession = findViewById(R.id.btnEndSession);
        btnShowFFT = findViewById(R.id.btnShowFFT);
        btnMenu = findViewById(R.id.btnMenu);
        XAxisLayout = findViewById(R.id.XAxisLayout);
        YAxisLayout = findViewById(R.id.YAxisLayout);
        ZAxisLayout = findViewById(R.id.ZAxisLayout);
        TempLayout = findViewById(R.id.TempLayout);
        tvXAxis = findViewById(R.id.tvXAxis);
        tvYAxis = findViewById(R.id.tvYAxis);
        tvZAxis = findViewById(R.id.tvZAxis);
        tvXHealth = findViewById(R.id.tvXHealth);
        tvYHealth = findViewById(R.id.tvYHealth);
        tvZHealth = findViewById(R.id.tvZHealth);
        tvTemperature = findViewById(R.id.tvTemperature);
        viewShowFFT = findViewById(R.id.viewShowFFT);
        tvTitle.setText(sensor.getName());
        tvGatewayName.setText(sensor.getGwName());
        tvSensorLocation.setText(sensor.getGroupName() + "/" + sensor.getAssetName() + "/" + sensor.getTestPointName());
        tvAccelerationXMax = findViewById(R.id.tvAccelerationXMax);
        tvTimeXMax = findViewById(R.id.tvTimeXMax);
        tvAccelerationYMax = findViewById(R.id.tvAccelerationYMax);
        tvTimeYMax = findViewById(R.id.tvTimeYMax);
        tvAccelerationZMax = findViewById(R.id.tvAccelerationZMax);
        tvTimeZMax = findViewById(R.id.tvTimeZMax);
        tvTempMax = findViewById(R.id.tvTempMax);
        tvAccelerationXMin = findViewById(R.id.tvAccelerationXMin);
        tvTimeXMin = findViewById(R.id.tvTimeXMin);
        tvAccelerationYMin = findViewById(R.id.tvAccelerationYMin);
        tvTimeYMin = findViewById(R.id.tvTimeYMin);
        tvAccelerationZMin = findViewById(R.id.tvAccelerationZMin);
        tvTimeZMin = findViewById(R.id.tvTimeZMin);
        tvTempMin = findViewById(R.id.tvTempMin);
        tvAccelerationZNow = findViewById(R.id.tvAccelerationZNow);
        tvTimeZNow = findViewById(R.id.tvTimeZNow);
        tvAccelerationXNow = findViewById(R.id.tvAccelerationXNow);
        tvTimeXNow = findViewById(R.id.tvTimeXNow);
        tvAccelerationYNow = findViewById(R.id.tvAccelerationYNow);
        tvTimeYNow = findViewById(R.id.tvTimeYNow);
        tvAccelerationZNow = findViewById(R.id.tvAccelerationZNow);
        tvTimeZNow = findViewById(R.id.tvTimeZNow);
        tvTempNow = findViewById(R.id.tvTempNow);

        btnMenu.setOnClickListener(onMenuClicked);
        RadioGroup rg = (RadioGroup)findViewById(R.id.rgDisplayTime);
        rg.setOnCheckedChangeListener(onDisplayTimeChangeListener);
        rg = (RadioGroup)findViewById(R.id.rgAccVel);
        rg.setOnCheckedChangeListener(onDataTypeChangeListener);
        hScrollView = findViewById(R.id.hScrollView);
        sensorDataDrawView = (SensorDataDrawView2) findViewById(R.id.viewDataDraw);
        sensorDataDrawLeftView = (SensorDataDrawLeftView) findViewById(R.id.viewDataDrawLeft);
        sensorDataDrawRightView = (SensorDataDrawRightView) findViewById(R.id.viewDataDrawRight);
        // The three badges use the same round_view resource. updateCurrentSensorData calls
        // mutate() on each background before recolouring it, so recolouring one badge leaves the
        // shared drawable state of the others unchanged.
        tvXHealth.setBackgroundResource(R.drawable.round_view);
        tvYHealth.setBackgroundResource(R.drawable.round_view);
        tvZHealth.setBackgroundResource(R.drawable.round_view);

        // Kept for the back paths, which stop the sensor data through it before finishing.
        modeControl = AppSystem.getCurModeControl();
        sensorDataDrawView.setSensor(sensor, this);
        btnShowFFT.setOnClickListener(onShowFFTClicked);
        // All four series start visible; until updateTextColor first runs, the label styles come
        // from the layout.
        isTempDataShow = isXDataShow = isYDataShow = isZDataShow = true;
        XAxisLayout.setOnClickListener(onXAxisShowHide);
        YAxisLayout.setOnClickListener(onYAxisShowHide);
        ZAxisLayout.setOnClickListener(onZAxisShowHide);
        TempLayout.setOnClickListener(onTempShowHide);
        // The FFT button and viewShowFFT share one listener, so both open the same dialog.
        viewShowFFT.setOnClickListener(onShowFFTClicked);

        RelativeLayout layout = findViewById(R.id.drawDataLayout);
        // The popup is built in code and added as the last child of drawDataLayout, so it draws
        // above the chart. INVISIBLE rather than GONE keeps it measured, so getWidth is already
        // set when the right-branch offset is first computed.
        sensorSingleDataView = new SensorSingleDataView(this);
        layout.addView(sensorSingleDataView);
        sensorSingleDataView.setVisibility(View.INVISIBLE);
        initShowHide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Added on every resume, matching the removal in onPause. initScrollView waits for layout
        // before loading. Auto-reconnect is on only while the activity is in the foreground; the
        // gateway may be null.
        sensor.addDataChangeListener(sensorDataListener);
        initScrollView();
        // Runs at once with the data already stored, so units changed in the alarm editor show on
        // return, before the deferred reload finishes.
        updateForCurrentDataType();
        FLIRGateway gw = sensor.getGateway();
        if (gw != null) gw.setNeedAutoReconnect(true);
    }

    @Override
    protected void onPause() {
        // Also stops the sensor's data; the back paths also stop it through the mode control
        // before finishing.
        sensor.removeDataChangeListener(sensorDataListener);
        sensor.stopReceiveData();
        FLIRGateway gw = sensor.getGateway();
        if (gw != null) gw.setNeedAutoReconnect(false);
        super.onPause();
    }

    void sensorDataSelectedChanged() {
        // A new selection always reveals the FFT entry and moves the popup to the selected point.
        viewShowFFT.setVisibility(View.VISIBLE);
        updateSingleDataView();
    }

    void updateSingleDataView() {
        FLIRVSensorDataGroup sensorDataGroup = sensorDataDrawView.getSelectedDataGroup();
        // With no selected group it returns with the popup left as it was; it stays invisible
        // until a point has been selected.
        if (sensorDataGroup == null) return;
        FLIRVSensorData selectedSensorData = sensorDataGroup.sensorData;
        boolean showLeft = false;
        // When the selected point is in the right half of the chart, the right branch is used and
        // the popup is shifted left by its own width, so it ends at the point. Otherwise the left
        // branch is used and the popup starts at the point.
        if (sensorDataDrawView.getSelectedX() > sensorDataDrawView.getWidth() / 2) {
            sensorSingleDataView.showRightBranch();
        } else {
            sensorSingleDataView.showLeftBranch();
            showLeft = true;
        }
        String time = StrUtil.formatDateTime(selectedSensorData.getTime());
        sensorSingleDataView.setTitle(time);
        // All rows are hidden first, then only the enabled series are set, so a series hidden
        // since the last call keeps no old row.
        sensorSingleDataView.hideXYZTemp();
        FLIRUnit.ACCELERATION accelerationUnit = sensor.getAlarmSetup().getAccelerationUnit();
        FLIRUnit.TEMPERATURE temperatureUnit = sensor.getAlarmSetup().getTemperatureUnit();
        if (isXDataShow) {
            String s;
            // Three decimals in the default locale, e.g. a raw 0.1234 shows as "0.123 g"; for
            // other types the converted value is followed by the unit name, e.g. a converted
            // 4.5678 shows as "4.568" plus that name.
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType), accelerationUnit), accelerationUnit.toString());
            }
            sensorSingleDataView.setX(s);
        }
        if (isYDataShow) {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType), accelerationUnit), accelerationUnit.toString());
            }
            sensorSingleDataView.setY(s);
        }
        if (isZDataShow) {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(selectedSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType), accelerationUnit), accelerationUnit.toString());
            }
            sensorSingleDataView.setZ(s);
        }
        if (isTempDataShow) {
            // Converted to the alarm setup's temperature unit and shown with one decimal, e.g.
            // 23.456 becomes "23.5" followed by the unit name.
            String s = String.format("%.01f %s", FLIRUnit.toTemp(selectedSensorData.getTemperature(), temperatureUnit), temperatureUnit.toString());
            sensorSingleDataView.setTemp(s);
        }

        // 그라프점근부터 적당한 힌트조작창을 현시
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sensorSingleDataView.getLayoutParams();
        // The chart's screen x plus the selected x gives the margin. E.g. chart at screen x 40,
        // selected x 300 and popup width 200: the left branch sets margin 340, the right branch
        // 340 - 200 = 140, so the popup ends at the point.
        int x[] = new int[2];
        sensorDataDrawView.getLocationOnScreen(x);
        int sensorDataDrawX = x[0];
        if (showLeft) {
            layoutParams.setMarginStart(sensorDataDrawX + sensorDataDrawView.getSelectedX());
        } else {
            layoutParams.setMarginStart(sensorDataDrawX + sensorDataDrawView.getSelectedX() - sensorSingleDataView.getWidth());
        }

        // Setting the params again requests a new layout, so the new margin takes effect before
        // the popup is shown.
        sensorSingleDataView.setLayoutParams(layoutParams);
        sensorSingleDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Before the first layout pass the scroll view's width is 0, so the method reposts itself to
     * the view's queue until a width exists.
     */
    private void initScrollView() {
        int viewWidth = hScrollView.getWidth();
        if (viewWidth == 0) {
            hScrollView.post(new Runnable() {
                @Override
                public void run() {
                    initScrollView();
                }
            });
            return;
        }
        ViewGroup.LayoutParams layoutParams = sensorDataDrawView.getLayoutParams();
        // The chart is made exactly one viewport wide.
        layoutParams.width = hScrollView.getWidth();
        sensorDataDrawView.setLayoutParams(layoutParams);
        // Posted so that data loading runs after the chart's new width has been applied.
        hScrollView.post(new Runnable() {
            @Override
            public void run() {
                prepareSensorData();
            }
        });
    }

    void prepareSensorData() {
        // Shows a modal waiting dialog, asks the chart to prepare data for the window and, on
        // completion, dismisses the dialog first before filling the panels.
        initDisplayTs();
        final ProgressDialog dlgWaiting = CommonUiUtil.showWaitingView(this);
        sensorDataDrawView.startPrepareData(startTs, endTs, new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int error, Object data) {
                dlgWaiting.dismiss();
                List<FLIRVSensorDataGroup> dataList = sensor.getInteresDataGroupList();
                // For an empty interest list both time labels read "NA". Otherwise the start time
                // comes from the first group's timestamp and the collected time is the moment
                // loading finished. The next live reading overwrites it.
                if (dataList.size() == 0) {
                    tvStartTime.setText("NA");
                    tvCollectedTime.setText("NA");
                } else {
                    String ts = StrUtil.formatDateTime(new Date(dataList.get(0).sensorData.getTs()));
                    tvStartTime.setText(ts);
                    ts = StrUtil.formatDateTime(new Date());
                    tvCollectedTime.setText(ts);
                }
                // Rescales the axes for the new data and refreshes min/max, then forces a new
                // layout of the scroll view.
                updateForCurrentDataType();
                updateMinMaxSensorData(sensor);
                hScrollView.forceLayout();
            }
        });
    }

    void initDisplayTs() {
        // The all-data mode passes -1 for both bounds and returns before any duration is computed.
        if (displayMode == DISPLAY_MODE.DM_ALL) {
            startTs = endTs = -1;
            return;
        }
        long duration = 0;
        if (displayMode == DISPLAY_MODE.DM_1_HOUR) {
            duration = 60 * 60 * 1000;
        } else if (displayMode == DISPLAY_MODE.DM_8_HOUR) {
            duration = 8 * 60 * 60 * 1000;
        } else  if (displayMode == DISPLAY_MODE.DM_ALL) {
            duration = 90 * 24 * 60 * 60 * 1000;
        }
        // E.g. one hour with targetTs -1 and now 10,000,000: endTs 10,000,000, startTs 6,400,000.
        // With targetTs = now - 3,600,000: endTs = now - 1,800,000 and startTs = now - 5,400,000,
        // so the target sits in the middle.
        long now = System.currentTimeMillis();
        if (targetTs == -1){
            endTs = now;
        } else {
            endTs = targetTs + duration /2;
            // E.g. eight hours with targetTs = now - 1,000,000: targetTs + 14,400,000 is past now,
            // so endTs is clamped to now and startTs is now - 28,800,000; the target is then no
            // longer centred.
            if (endTs > now) endTs = now;
        }
        startTs = endTs - duration;
    }

    void showAlarmSetup() {
        // The editor gets the sensor through a static field and no result is awaited. onResume
        // reruns updateForCurrentDataType, which shows any unit change on return.
        AlarmEditActivity.sensor = sensor;
        startActivity(new Intent(this, AlarmEditActivity.class));
    }

    void showUnitSetup() {
        // The dialog reads the alarm setup from a static field, which must be set before it opens.
        // On confirmation, updateForCurrentDataType reloads the units from the setup and reformats
        // every panel and axis.
        DialogSensorUnitSetup.alarmSetup = sensor.getAlarmSetup();
        DialogSensorUnitSetup dlg = new DialogSensorUnitSetup();
        dlg.show(getSupportFragmentManager(), "DialogSensorUnitSetup");
        dlg.setOnUnitSetup(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int error, Object eData) {
                updateForCurrentDataType();
            }
        });
    }

    void updateTextColor() {
        // A visible series shows its label in the chart's colour style and its values in the plain
        // small style; a hidden series shows both in gray. The one-argument setTextAppearance
        // requires API 23 or later.
        tvXAxis.setTextAppearance(isXDataShow ? R.style.textDrawDataYellow : R.style.textListViewSmallGray);
        tvAccelerationXMin.setTextAppearance(isXDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationXMax.setTextAppearance(isXDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationXNow.setTextAppearance(isXDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvYAxis.setTextAppearance(isYDataShow ? R.style.textDrawDataGreen : R.style.textListViewSmallGray);
        tvAccelerationYMin.setTextAppearance(isYDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationYMax.setTextAppearance(isYDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationYNow.setTextAppearance(isYDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvZAxis.setTextAppearance(isZDataShow ? R.style.textDrawDataBlue : R.style.textListViewSmallGray);
        tvAccelerationZMin.setTextAppearance(isZDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationZMax.setTextAppearance(isZDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvAccelerationZNow.setTextAppearance(isZDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvTemperature.setTextAppearance(isTempDataShow ? R.style.textDrawDataPurple : R.style.textListViewSmallGray);
        tvTempMin.setTextAppearance(isTempDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvTempMax.setTextAppearance(isTempDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
        tvTempNow.setTextAppearance(isTempDataShow ? R.style.textListViewSmall : R.style.textListViewSmallGray);
    }

    void updateForCurrentDataType() {
        // The chart gets the type first, so its min/max getters below return values for that type.
        sensorDataDrawView.setDataType(dataType);
        FLIRUnit.ACCELERATION accelerationUnit = sensor.getAlarmSetup().getAccelerationUnit();
        FLIRUnit.TEMPERATURE temperatureUnit = sensor.getAlarmSetup().getTemperatureUnit();
        // ACC uses a fixed "g" header and raw axis bounds. Other types take their header from a
        // string resource with the unit name, and both bounds go through the unit conversion. The
        // right axis always shows temperature in the chosen temperature unit.
        if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
            tvVibration.setText("Overall Vibration g");
            double min = sensorDataDrawView.getMinAccVel(), max = sensorDataDrawView.getMaxAccVel();
            sensorDataDrawLeftView.updateMinMax(min, max);
        } else {
            tvVibration.setText(getString(R.string.vibrationAndUnit, accelerationUnit.toString()));
            double min = FLIRUnit.toAcc(sensorDataDrawView.getMinAccVel(), accelerationUnit), max = FLIRUnit.toAcc(sensorDataDrawView.getMaxAccVel(), accelerationUnit);
            sensorDataDrawLeftView.updateMinMax(min, max);
        }
        double minTemp = FLIRUnit.toTemp(sensorDataDrawView.getMinTemp(), temperatureUnit);
        double maxTemp = FLIRUnit.toTemp(sensorDataDrawView.getMaxTemp(), temperatureUnit);
        sensorDataDrawRightView.updateMinMax(minTemp, maxTemp);

        // Refreshes min/max, the current reading and the popup at the end, so one call brings
        // every panel to the current type and units.
        updateMinMaxSensorData(sensor);
        updateCurrentSensorData(sensor, sensor.getCurrentData());
        updateSingleDataView();
    }

    void updateCurrentSensorData(FLIRVSensor sensor, FLIRVSensorData currentData) {
        // The sensor parameter hides the static field; the listener passes the sensor that
        // reported the reading.
        FLIRUnit.ACCELERATION accelerationUnit = sensor.getAlarmSetup().getAccelerationUnit();
        FLIRUnit.TEMPERATURE temperatureUnit = sensor.getAlarmSetup().getTemperatureUnit();
        // With no reading yet, values are blanked and times show the Loading text. Health badges
        // and the collected time keep their previous contents.
        if (currentData == null) {
            tvAccelerationXNow.setText("");
            tvAccelerationYNow.setText("");
            tvAccelerationZNow.setText("");
            tvTimeXNow.setText(R.string.Loading);
            tvTimeYNow.setText(R.string.Loading);
            tvTimeZNow.setText(R.string.Loading);
            tvTempNow.setText(R.string.Loading);
        } else {
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                double accVel = currentData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType);
                tvAccelerationXNow.setText(String.format("%.03f g", accVel));
                accVel = currentData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType);
                tvAccelerationYNow.setText(String.format("%.03f g", accVel));
                accVel = currentData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType);
                tvAccelerationZNow.setText(String.format("%.03f g", accVel));
            } else {
                double accVel = FLIRUnit.toAcc(currentData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType), accelerationUnit);
                tvAccelerationXNow.setText(String.format("%.03f %s", accVel, accelerationUnit.toString()));
                accVel = FLIRUnit.toAcc(currentData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType), accelerationUnit);
                tvAccelerationYNow.setText(String.format("%.03f %s", accVel, accelerationUnit.toString()));
                accVel = FLIRUnit.toAcc(currentData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType), accelerationUnit);
                tvAccelerationZNow.setText(String.format("%.03f %s", accVel, accelerationUnit.toString()));
            }
            double temp = FLIRUnit.toTemp(currentData.getTemperature(), temperatureUnit);
            tvTempNow.setText(String.format("%.01f %s", temp, temperatureUnit.toString()));

            // Each axis's status combines its own minimum and maximum alarm bits. The status
            // string from toDisplayColor goes to Color.parseColor, which throws
            // IllegalArgumentException for an unrecognised colour string.
            SensorHealth.STATUS health = SensorHealth.toStatus(sensor, currentData, FLIRVSensorData.DATA_SOURCE.X, FLIRSensorAlarm.ACC_X_MIN | FLIRSensorAlarm.ACC_X_MAX);
            tvXHealth.setText(SensorHealth.toDisplayString(health));
            GradientDrawable drawable = (GradientDrawable) tvXHealth.getBackground().mutate();
            drawable.setColor(Color.parseColor(SensorHealth.toDisplayColor(health)));
            health = SensorHealth.toStatus(sensor, currentData, FLIRVSensorData.DATA_SOURCE.Y, FLIRSensorAlarm.ACC_Y_MIN | FLIRSensorAlarm.ACC_Y_MAX);
            tvYHealth.setText(SensorHealth.toDisplayString(health));
            drawable = (GradientDrawable) tvYHealth.getBackground().mutate();
            drawable.setColor(Color.parseColor(SensorHealth.toDisplayColor(health)));
            health = SensorHealth.toStatus(sensor, currentData, FLIRVSensorData.DATA_SOURCE.Z, FLIRSensorAlarm.ACC_Z_MIN | FLIRSensorAlarm.ACC_Z_MAX);
            tvZHealth.setText(SensorHealth.toDisplayString(health));
            drawable = (GradientDrawable) tvZHealth.getBackground().mutate();
            drawable.setColor(Color.parseColor(SensorHealth.toDisplayColor(health)));


            // The same timestamp is shown for all three axes and replaces the collected time set
            // by prepareSensorData.
            String ts = StrUtil.formatDateTime(currentData.getTime());
            tvTimeXNow.setText(ts);
            tvTimeYNow.setText(ts);
            tvTimeZNow.setText(ts);
            tvCollectedTime.setText(ts);
        }
    }

    void updateMinMaxSensorData(FLIRVSensor sensor) {
        FLIRUnit.ACCELERATION accelerationUnit = sensor.getAlarmSetup().getAccelerationUnit();
        FLIRUnit.TEMPERATURE temperatureUnit = sensor.getAlarmSetup().getTemperatureUnit();
        // Each axis minimum and maximum is fetched for the current data type. A null or invalid
        // record blanks the value and shows Loading as its time; otherwise the value is formatted
        // as in the popup and its time is shown.
        FLIRVSensorData minXSensorData = sensor.getMinData(FLIRVSensorData.DATA_SOURCE.X, dataType);
        if (minXSensorData == null || !minXSensorData.isValid()) {
            tvAccelerationXMin.setText("");
            tvTimeXMin.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", minXSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(minXSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationXMin.setText(s);
            s = StrUtil.formatDateTime(minXSensorData.getTime());
            tvTimeXMin.setText(s);
        }
        FLIRVSensorData minYSensorData = sensor.getMinData(FLIRVSensorData.DATA_SOURCE.Y, dataType);
        if (minYSensorData == null || !minYSensorData.isValid()) {
            tvAccelerationYMin.setText("");
            tvTimeYMin.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", minYSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(minYSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationYMin.setText(s);
            s = StrUtil.formatDateTime(minYSensorData.getTime());
            tvTimeYMin.setText(s);
        }
        FLIRVSensorData minZSensorData = sensor.getMinData(FLIRVSensorData.DATA_SOURCE.Z, dataType);
        if (minZSensorData == null || !minZSensorData.isValid()) {
            tvAccelerationZMin.setText("");
            tvTimeZMin.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", minZSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(minZSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationZMin.setText(s);
            s = StrUtil.formatDateTime(minZSensorData.getTime());
            tvTimeZMin.setText(s);
        }
        FLIRVSensorData maxXSensorData = sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.X, dataType);
        if (maxXSensorData == null || !maxXSensorData.isValid()) {
            tvAccelerationXMax.setText("");
            tvTimeXMax.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", maxXSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(maxXSensorData.getValue(FLIRVSensorData.DATA_SOURCE.X, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationXMax.setText(s);
            s = StrUtil.formatDateTime(maxXSensorData.getTime());
            tvTimeXMax.setText(s);
        }
        FLIRVSensorData maxYSensorData = sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.Y, dataType);
        if (maxYSensorData == null || !maxYSensorData.isValid()) {
            tvAccelerationYMax.setText("");
            tvTimeYMax.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", maxYSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(maxYSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Y, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationYMax.setText(s);
            s = StrUtil.formatDateTime(maxYSensorData.getTime());
            tvTimeYMax.setText(s);
        }
        FLIRVSensorData maxZSensorData = sensor.getMaxData(FLIRVSensorData.DATA_SOURCE.Z, dataType);
        if (maxZSensorData == null || !maxZSensorData.isValid()) {
            tvAccelerationZMax.setText("");
            tvTimeZMax.setText(R.string.Loading);
        } else {
            String s;
            if (dataType == FLIRVSensorData.DATA_TYPE.ACC) {
                s = String.format("%.03f g", maxZSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType));
            } else {
                s = String.format("%.03f %s", FLIRUnit.toAcc(maxZSensorData.getValue(FLIRVSensorData.DATA_SOURCE.Z, dataType), accelerationUnit), accelerationUnit.toString());
            }
            tvAccelerationZMax.setText(s);
            s = StrUtil.formatDateTime(maxZSensorData.getTime());
            tvTimeZMax.setText(s);
        }

        // Temperature extremes do not depend on the data type and show only a value, with no time.
        FLIRVSensorData minTempData = sensor.getMinTempData();
        if (minTempData == null || !minTempData.isValid()) {
            tvTempMin.setText(R.string.Loading);
        } else {
            double temp = FLIRUnit.toTemp(minTempData.getTemperature(), temperatureUnit);
            tvTempMin.setText(String.format("%.01f %s", temp, temperatureUnit.toString()));
        }
        FLIRVSensorData maxTempData = sensor.getMaxTempData();
        if (maxTempData == null || !maxTempData.isValid()) {
            tvTempMax.setText(R.string.Loading);
        } else {
            double temp = FLIRUnit.toTemp(maxTempData.getTemperature(), temperatureUnit);
            tvTempMax.setText(String.format("%.01f %s", temp, temperatureUnit.toString()));
        }

        // The temperature header is relabelled with the unit name, so it follows unit changes on
        // every refresh.
        tvTemperate.setText(getString(R.string.temperatureAndUnit, temperatureUnit.toString()));
    }

    /**
     * Confirming ends the session and closes the activity with result DELETE_SENSOR. Cancel only
     * closes the dialog.
     */
    public void showNormalDialog(){
        MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle("");
        String msg = getString(R.string.endSesstion);
        // The message is the end-session resource text with a question mark added.
        myDialog.setMessage(msg + "?");

        myDialog.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                // The session ends before the dialog closes and the activity finishes; onPause
                // then still runs, removing the listener and stopping the data.
                sensor.endSession();
                myDialog.dismiss();
                setResult(UiResult.DELETE_SENSOR);
                finish();
            }
        });

        myDialog.setNegativeOnclickListener(R.string.cancel, new MyDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    /**
     * Back stops the sensor data through the mode control, detaches the listener, releases the
     * chart's resources and finishes with result BACK. onBackClicked follows the same sequence.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The null callback means the activity does not wait for the stop to finish before
            // closing.
            modeControl.stopReceiveSensorData(sensor, null);
            sensor.removeDataChangeListener(sensorDataListener);
            sensorDataDrawView.releaseResource();
            setResult(UiResult.BACK);
            finish();
            return true;
        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackClicked(View v) {
        // Same sequence as the back key, for the on-screen back control inherited from
        // BaseActivity.
        modeControl.stopReceiveSensorData(sensor, null);
        sensor.removeDataChangeListener(sensorDataListener);
        sensorDataDrawView.releaseResource();
        setResult(UiResult.BACK);
        finish();
    }

    public void onEndSessionClicked(View v) {
            // Only opens the confirmation dialog; nothing ends unless it is confirmed.
            showNormalDialog();
    }
}
