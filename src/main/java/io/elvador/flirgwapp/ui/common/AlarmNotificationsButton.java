/*
 * A transparent frame that opens the alarm notifications screen when tapped. Each of the three
 * constructors runs init, which stores the context and attaches the click listener, so every tap
 * starts AlarmNotificationsActivity from the context the view was built with.
 */
package io.elvador.flirgwapp.ui.common;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import io.elvador.flirgwapp.ui.alarmNotifications.AlarmNotificationsActivity;

public class AlarmNotificationsButton extends FrameLayout {
    Context mContext;

    public AlarmNotificationsButton(Context context)
    {
        super(context);
        init(context);

    }

    public AlarmNotificationsButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AlarmNotificationsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context)
    {
        mContext = context;
        setBackgroundColor(0);  //transparent
        setOnClickListener(onAlarmNotificationsClicked);

    }

    /**
     * This field initializer runs after the super constructor and before the constructor body, so
     * the listener already exists when init registers it.
     */
    OnClickListener onAlarmNotificationsClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, AlarmNotificationsActivity.class);
            mContext.startActivity(intent);
        }
    };

}
