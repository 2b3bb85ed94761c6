/*
 * Shows a month calendar of timed reminders for the bound wristband and lets the user add, edit
 * and delete them. init() reads the user id and a colon-free device address through the SQLite
 * helper. If both are present it loads today's list; otherwise it shows an error that closes the
 * screen. initList(day) is the hub: it re-registers the calendar callbacks, marks each enabled day
 * that has a future reminder, and rebuilds the list with that day's future reminders in
 * time-of-day order. The add, edit and delete dialogs write through the helper, call initList
 * again for the affected day and then call checkReminder(). Dialog widgets, the chosen hour and
 * minute, and mReminderType are fields shared by the open dialog and selectReminderType().
 */
package com.lanratra.ibraceletplus.smartwristband.theme.premier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;
import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.smartwristband.bean.AlarmInfos;
import com.lanratra.ibraceletplus.smartwristband.bean.BleDeviceItem;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemChange;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarActivity extends BleFragmentActivity {
    /**
     * Time picker of the dialog currently open; it is reassigned each time the add or edit dialog
     * is inflated and read by that dialog's OK handler.
     */
    protected TimePicker timePicker;
    protected int clickTimes = 0;
    private ListView lvAlarmTimer;
    /**
     * Future reminders of the selected day in display order. initList() clears and refills it, and
     * it backs the adapter; getView and the list click handler both index into it by position.
     */
    List<AlarmInfoItem> itemsAlarm = new ArrayList<AlarmInfoItem>();
    private AlarmTimerAdapter mAdapterAlarm;
    /**
     * Hour and minute read from the picker when a dialog's OK button is pressed, then passed to
     * the insert or update call.
     */
    private int hour = 0;
    private int minute = 0;
    private TextView tvAppVer;
    /**
     * User id from running data; init() builds the reminder UI only when this is non-null and
     * macid is non-empty.
     */
    private String uid = null;
    /**
     * Device address with colons removed; it is passed as a key to every reminder query, insert,
     * update and delete here.
     */
    private String macid;
    /**
     * Subtype chosen in the open dialog: 0 when the food icon is selected, 1 for the activity
     * icon, as set by selectReminderType().
     */
    private int mReminderType = 0;
    /**
     * Calendar view whose getDateDisplay() value is the day new reminders are saved under and the
     * day onRender marks as checked.
     */
    private CalendarCard alarmCalendarCard;
    /**
     * Widgets of the open add or edit dialog, reassigned on each inflation so selectReminderType()
     * and the OK handler act on the visible dialog.
     */
    protected EditText etReminderName;
    protected ImageView ivActivity;
    protected ImageView ivFood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the window title.
        setContentView(R.layout.activity_calendar);
        bStopService = false;
        // init() looks up views by id, so it must run after setContentView.
        init();
    }

    /**
     * Wires the back button and resolves uid and macid. It then either sets up the list and the
     * add button, or shows a blocking error when no user or device is known.
     */
    private void init() {
        LinearLayout back = (LinearLayout) findViewById(R.id.return_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // uid goes to the null check below; macid stays empty unless the stored device has an
        // address.
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        macid = "";
        BleDeviceItem devItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if(devItem.getBleDeviceAddress()!=null){
            try {
                // Colons are stripped; if this throws, macid is reset to empty so the error branch
                // below is taken.
                macid = devItem.getBleDeviceAddress().replaceAll(":", "");
            }
            catch (Exception e){
                e.printStackTrace();
                macid = "";
            }
        }
        lvAlarmTimer = (ListView) findViewById(R.id.lvAlarm);
        // Both ids are needed because every reminder query below is keyed on them.
        if((uid!=null)&&(macid.length()>0)){

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String datestr = sdf.format(new Date());
            // Loads today's reminders first. This also assigns alarmCalendarCard, which the add
            // dialog's OK handler reads, so it must run before that button is wired.
            initList(datestr);

            LinearLayout addAlarm = (LinearLayout) findViewById(R.id.ll_addAlarm);
            addAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fetches reminders with an empty date argument and counts those whose fire
                    // time is still ahead of now; at ten or more the add dialog is refused.
                    AlarmInfos db  = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, 5, macid, uid, "");
                    HashMap<Long, AlarmInfoItem> allItem = db.getAllItem();
                    Iterator<HashMap.Entry<Long, AlarmInfoItem>> iterator = allItem.entrySet().iterator();
                    int  count = 0;
                    Calendar rightNow = Calendar.getInstance();
                    long refTime  = rightNow.getTimeInMillis();
                    while (iterator.hasNext()) {
                        Map.Entry entry = iterator.next();
                        AlarmInfoItem timerInfo = (AlarmInfoItem) entry.getValue();
                        Calendar c = Calendar.getInstance();
                        try {
                            // fireday is a yyyy-MM-dd string, combined with the stored hour and
                            // minute to get the fire instant. An unparsable entry is logged and
                            // not counted.
                            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(timerInfo.fireday));
                            c.set(Calendar.HOUR_OF_DAY, timerInfo.hour);
                            c.set(Calendar.MINUTE, timerInfo.minute);
                            if(refTime<c.getTimeInMillis()){
                                count++;
                            }
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    // Example: with ten future reminders count reaches 10 and the user only sees
                    // the limit message.
                    if(count>=10){
                        new AlertDialog.Builder(CalendarActivity.this)
                                .setMessage(R.string.app_too_much_reminder)
                                .setPositiveButton(R.string.action_ok, null)
                                .show();
                        return;
                    }

                    LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View timepickerview = layoutInflater.inflate(R.layout.calendar_update_view, null);

                    timePicker = (TimePicker) timepickerview.findViewById(R.id.timePicker);
                    etReminderName = (EditText) timepickerview.findViewById(R.id.etReminderName);
                    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
                        }
                    });

                    // The picker follows the system 12/24-hour setting.
                    if (!android.text.format.DateFormat
                            .is24HourFormat(getApplicationContext())) {
                        timePicker.setIs24HourView(false);
                    } else {
                        timePicker.setIs24HourView(true);
                    }
                    // The default time is five minutes from now, e.g. 14:57 opens at 15:02. Only
                    // hour and minute are used; the day comes from the selected calendar date.
                    rightNow.add(Calendar.MINUTE, 5);
                    timePicker.setCurrentHour(rightNow.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(rightNow.get(Calendar.MINUTE));

                    ivActivity = (ImageView)timepickerview.findViewById(R.id.ivActivity);
                    ivFood = (ImageView)timepickerview.findViewById(R.id.ivFood);

                    // New reminders start as subtype 1, with the activity icon highlighted.
                    mReminderType = 1;
                    selectReminderType(mReminderType);

                    // Tapping either icon switches mReminderType and the highlighted images.
                    ivActivity.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectReminderType(1);
                        }
                    });

                    ivFood.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectReminderType(0);
                        }
                    });

                    new AlertDialog.Builder(CalendarActivity.this)
                            .setView(timepickerview)
                            .setTitle(R.string.home_calendar)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The hour is read with the picker in 24-hour view and the
                                    // minute after switching back; both land in the shared hour
                                    // and minute fields.
                                    timePicker.setIs24HourView(true);
                                    hour = timePicker.getCurrentHour();
                                    timePicker.setIs24HourView(false);
                                    minute = timePicker.getCurrentMinute();
                                    Calendar rightNow = Calendar.getInstance();
                                    long refTime  = rightNow.getTimeInMillis();
                                    // The reminder is saved under the day shown as selected on the
                                    // calendar, not necessarily today.
                                    Calendar cal = alarmCalendarCard.getDateDisplay();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    String realfireday = sdf.format(cal.getTime());
                                    long setenaTime = rightNow.getTimeInMillis();
                                    try{
                                        rightNow.setTime(cal.getTime());
                                        rightNow.set(Calendar.HOUR_OF_DAY, hour);
                                        rightNow.set(Calendar.MINUTE, minute);
                                        setenaTime = rightNow.getTimeInMillis();
                                        // A time equal to or before now is rejected with a prompt
                                        // and nothing is saved, e.g. today at 09:00 when it is
                                        // already 10:15.
                                        if(refTime>=setenaTime){
                                            new AlertDialog.Builder(CalendarActivity.this)
                                                    .setMessage(R.string.app_reminder_passed_prompt)
                                                    .setPositiveButton(R.string.action_ok, null)
                                                    .show();
                                            return;
                                        }
                                        String remindername = etReminderName.getText().toString();
                                        // An empty name falls back to the default reminder title.
                                        if(remindername.length()==0){
                                            remindername = getResources().getString(R.string.reminder_timer_default_title);
                                        }
                                        // Stores the current time in millis, the value 1, the
                                        // name, chosen day, time and subtype, type code 5 and the
                                        // device and user ids.
                                        IBraceletplusSQLiteHelper.insertCalendarAlarmData(iBraceletplusHelper, refTime, 1, remindername, realfireday, hour, minute, mReminderType, 5, macid, uid);
                                        // Reloads the list for the day just saved to, then asks
                                        // the service to recheck reminders.
                                        initList(realfireday);
                                        checkReminder();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .show();
                }
            });
        }
        else{
            // Without a user or device the only action is OK, which finishes the activity.
            new AlertDialog.Builder(CalendarActivity.this)
                    .setMessage(R.string.app_device_error_not_available)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

        }
    }

    /**
     * Highlights the chosen icon and records the subtype; a value other than 0 or 1 changes
     * nothing.
     */
    protected void selectReminderType(int type) {
        switch(type) {
            case 0:
                ivActivity.setImageResource(R.drawable.activity_unselected);
                ivFood.setImageResource(R.drawable.food_selected);
                mReminderType = 0;
                break;
            case 1:
                ivActivity.setImageResource(R.drawable.activity_selected);
                ivFood.setImageResource(R.drawable.food_unselected);
                mReminderType = 1;
                break;
        }
    }

    /**
     * Re-registers the calendar callbacks, rebuilds itemsAlarm and a new adapter for datestr, then
     * asks the calendar to redraw so onRender runs again. Each calendar callback calls initList
     * again, so the screen is rebuilt from the database on every day change.
     */
    private void initList(String datestr){
        alarmCalendarCard = (CalendarCard)findViewById(R.id.historyCalendarCard);
        alarmCalendarCard.setOnCellItemClick(new OnCellItemClick() {
            @Override
            public void onCellClick(View v, CardGridItem item) {
                Calendar c = item.getDate();
                // Marks the tapped day as selected before reloading, so onRender checks that cell
                // and new reminders go to that day.
                alarmCalendarCard.setDateDisplay(c);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String datestr = sdf.format(item.getDate().getTime());
                initList(datestr);
            }
        });
        // When the calendar reports a change with a date, the list is reloaded for that date.
        alarmCalendarCard.setOnCellItemChange(new OnCellItemChange() {
            @Override
            public void OnCellItemChange(Calendar rightNow) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String datestr = sdf.format(rightNow.getTime());
                initList(datestr);
            }
        });
        alarmCalendarCard.setOnItemRender(new OnItemRender() {
            /**
             * when card is loading,show table content
             *
             * @param checkableLayout checkableLayout
             * @param item            CardGridItem
             */
            @Override
            public void onRender(CheckableLayout checkableLayout, CardGridItem item) {
                ((TextView) checkableLayout.getChildAt(0)).setText(item.getDayOfMonth().toString());

                // Only enabled cells are compared with the selected day and searched for
                // reminders; other cells get the lighter text color and no marker.
                if (checkableLayout.isEnabled()) {
                    ((TextView) checkableLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                    Calendar dateCal = alarmCalendarCard.getDateDisplay();
                    // Exact millisecond equality is required, so the selected Calendar and the
                    // cell date must carry the same time of day to match.
                    if (item != null && item.getDate() != null && dateCal != null && item.getDate().getTimeInMillis() == dateCal.getTimeInMillis()) {
                        checkableLayout.setChecked(true);
                    } else {
                        checkableLayout.setChecked(false);
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String datestr = sdf.format(item.getDate().getTime());
                    // One database query is made per rendered cell, for that cell's date.
                    AlarmInfos db  = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, 5, macid, uid, datestr);
                    if(db!=null){
                        HashMap<Long, AlarmInfoItem> allItem = db.getAllItem();
                        Iterator<HashMap.Entry<Long, AlarmInfoItem>> iterator = allItem.entrySet().iterator();
                        if(allItem.size()>0){
                            // Finds the subtype of the soonest reminder still in the future, with
                            // -1 meaning none. Example: reminders at now+2h with subtype 0 and
                            // now+30min with subtype 1 give 1.
                            int shortestTimerType = -1;
                            long timeToNextreminder = -1;
                            Calendar rightNow = Calendar.getInstance();
                            long refTime  = rightNow.getTimeInMillis();
                            while (iterator.hasNext()) {
                                Map.Entry entry = iterator.next();
                                AlarmInfoItem timerInfo = (AlarmInfoItem) entry.getValue();
                                Calendar c = Calendar.getInstance();
                                try {
                                    c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(timerInfo.fireday));
                                    c.set(Calendar.HOUR_OF_DAY, timerInfo.hour);
                                    c.set(Calendar.MINUTE, timerInfo.minute);
                                    long setTime = c.getTimeInMillis();
                                    if(refTime<setTime){
                                        if(timeToNextreminder<0){
                                            timeToNextreminder = setTime-refTime;
                                            shortestTimerType = timerInfo.subtype;
                                        }
                                        else if((setTime-refTime)<timeToNextreminder){
                                            timeToNextreminder = setTime-refTime;
                                            shortestTimerType = timerInfo.subtype;
                                        }
                                    }

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            // Either subtype shows the same 32x32 marker below the day number. -1
                            // clears it, so a day whose reminders have all passed shows no marker.
                            switch (shortestTimerType){
                                case 0:
                                    Drawable drawablefood = getResources().getDrawable(R.drawable.alarm_enable);
                                    drawablefood.setBounds(0, 0, 32, 32);
                                    ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, drawablefood);
                                    break;
                                case 1:
                                    Drawable drawableactivity = getResources().getDrawable(R.drawable.alarm_enable);
                                    drawableactivity.setBounds(0, 0, 32, 32);
                                    ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, drawableactivity);
                                    break;
                                default:
                                    ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, null);
                                    break;
                            }
                        }
                        else {
                            ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, null);
                        }
                    }
                    else {
                        ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, null);
                    }
                } else {
                    ((TextView) checkableLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.light_black));
                    ((TextView) checkableLayout.getChildAt(0)).setCompoundDrawables(null, null, null, null);
                }
            }
        });

        //get alarm data
        itemsAlarm.clear();
        // Fetches the reminders for datestr to fill the list below.
        AlarmInfos db  = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, 5, macid, uid, datestr);
        HashMap<Long, AlarmInfoItem> allItem = db.getAllItem();
        Iterator<HashMap.Entry<Long, AlarmInfoItem>> iterator = allItem.entrySet().iterator();
        List<Map.Entry<Long, AlarmInfoItem>> list = new ArrayList<Map.Entry<Long, AlarmInfoItem>>(allItem.entrySet());
        // Sorts by minutes since midnight, e.g. 07:15 is 435 and 08:30 is 510, so 07:15 comes
        // first regardless of the map's key order.
        Collections.sort(list, new Comparator<Map.Entry<Long,AlarmInfoItem>>() {
            @Override
            public int compare(Map.Entry<Long, AlarmInfoItem> lhs, Map.Entry<Long, AlarmInfoItem> rhs) {
                return ((lhs.getValue().hour*60+lhs.getValue().minute) - (rhs.getValue().hour*60+rhs.getValue().minute));
            }
        });
        Calendar rightNow = Calendar.getInstance();
        long refTime  = rightNow.getTimeInMillis();
        for(int i=0;i<list.size();i++){
            AlarmInfoItem alarmInfo = list.get(i).getValue();
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(alarmInfo.fireday));
                c.set(Calendar.HOUR_OF_DAY, alarmInfo.hour);
                c.set(Calendar.MINUTE, alarmInfo.minute);

                // Only reminders still ahead of now are listed; passed or unparsable ones are left
                // out.
                if(refTime<c.getTimeInMillis()){
                    itemsAlarm.add(alarmInfo);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new adapter over the same itemsAlarm list is created on every reload.
        mAdapterAlarm = new AlarmTimerAdapter(this, R.layout.calendar_timer_item, itemsAlarm);
        lvAlarmTimer.setHeaderDividersEnabled(true);
        lvAlarmTimer.setFooterDividersEnabled(true);
        lvAlarmTimer.setAdapter(mAdapterAlarm);

        // Tapping a row opens the same dialog as adding, prefilled with the reminder's time and
        // subtype, and updates that reminder in place.
        lvAlarmTimer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes itemsAlarm, which matches the rows because the adapter was
                // built over the same list.
                final AlarmInfoItem alarmInfo = itemsAlarm.get(position);
                String fireday = alarmInfo.fireday;
                LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View timepickerview = layoutInflater.inflate(R.layout.calendar_update_view, null);

                timePicker = (TimePicker) timepickerview.findViewById(R.id.timePicker);
                etReminderName = (EditText) timepickerview.findViewById(R.id.etReminderName);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker arg0, int arg1, int arg2) {
                    }
                });

                if (!android.text.format.DateFormat
                        .is24HourFormat(getApplicationContext())) {
                    timePicker.setIs24HourView(false);
                } else {
                    timePicker.setIs24HourView(true);
                }
                timePicker.setCurrentHour(alarmInfo.hour);
                timePicker.setCurrentMinute(alarmInfo.minute);

                ivActivity = (ImageView)timepickerview.findViewById(R.id.ivActivity);
                ivFood = (ImageView)timepickerview.findViewById(R.id.ivFood);

                // The stored subtype selects the initial icon.
                mReminderType = alarmInfo.subtype;
                selectReminderType(mReminderType);

                ivActivity.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectReminderType(1);
                    }
                });

                ivFood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectReminderType(0);
                    }
                });

                new AlertDialog.Builder(CalendarActivity.this)
                        .setView(timepickerview)
                        .setTitle(R.string.home_calendar)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                timePicker.setIs24HourView(true);
                                hour = timePicker.getCurrentHour();
                                timePicker.setIs24HourView(false);
                                minute = timePicker.getCurrentMinute();
                                Calendar rightNow = Calendar.getInstance();
                                long refTime  = rightNow.getTimeInMillis();
                                long setenaTime = rightNow.getTimeInMillis();
                                try{
                                    // Unlike adding, an edited reminder keeps its original
                                    // fireday; only time, name and subtype can change.
                                    rightNow.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(alarmInfo.fireday));
                                    rightNow.set(Calendar.HOUR_OF_DAY, hour);
                                    rightNow.set(Calendar.MINUTE, minute);
                                    setenaTime = rightNow.getTimeInMillis();
                                    // Same rule as adding: a time not after now is refused and
                                    // nothing is written.
                                    if(refTime>=setenaTime){
                                        new AlertDialog.Builder(CalendarActivity.this)
                                                .setMessage(R.string.app_reminder_passed_prompt)
                                                .setPositiveButton(R.string.action_ok, null)
                                                .show();
                                        return;
                                    }
                                    String remindername = etReminderName.getText().toString();
                                    if(remindername.length()==0){
                                        remindername = getResources().getString(R.string.reminder_timer_default_title);
                                    }
                                    // Keeps the reminder's alarm_id, enable and type, and
                                    // overwrites name, hour, minute and subtype.
                                    IBraceletplusSQLiteHelper.updateCalendarAlarmData(iBraceletplusHelper, alarmInfo.alarm_id, alarmInfo.enable, remindername, alarmInfo.fireday, hour, minute, mReminderType, alarmInfo.type, macid, uid);
                                    // Reloads the edited reminder's day, then asks the service to
                                    // recheck reminders.
                                    initList(alarmInfo.fireday);
                                    checkReminder();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();

            }
        });

        // Redraws the calendar so onRender reflects any added, edited or deleted reminder.
        alarmCalendarCard.notifyChanges();
    }

    /**
     * Renders itemsAlarm rows with the reminder's title, zero-padded time and a delete button.
     */
    class AlarmTimerAdapter extends ArrayAdapter<AlarmInfoItem>{
        int mResource;
        List<AlarmInfoItem> mItems;
        LayoutInflater mInflater;
        public AlarmTimerAdapter(Context context, int resource, List<AlarmInfoItem> items) {
            super(context, resource, items);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mItems = items;
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the item's hashCode; hasStableIds below tells the ListView that
            // these ids stay the same for an item.
            AlarmInfoItem item = getItem(position);
            return item.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads itemsAlarm directly, which is the same list given to the constructor.
            final AlarmInfoItem item = itemsAlarm.get(position);
            View view;
            if (convertView == null) {
                // The layout is chosen only when a new row is inflated: the normal layout if the
                // fire time is not yet past, the unused layout if it is.
                boolean isTimerPassed = false;
                Calendar rightNow = Calendar.getInstance();
                long refTime  = rightNow.getTimeInMillis();
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(item.fireday));
                    c.set(Calendar.HOUR_OF_DAY, item.hour);
                    c.set(Calendar.MINUTE, item.minute);
                    if(refTime>c.getTimeInMillis()){
                        isTimerPassed = true;
                    }
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
                if(isTimerPassed==false){
                    view = mInflater.inflate(R.layout.calendar_timer_item, parent, false);
                }
                else{
                    view = mInflater.inflate(R.layout.calendar_timer_item_unused, parent, false);
                }
            } else {
                view = convertView;
            }
            view.setTag(item);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            // Both known subtypes set the same icon; any other subtype leaves the icon as
            // inflated.
            switch (item.subtype){
                case 0:
                    ivIcon.setImageResource(R.drawable.alarm_enable);
                    break;
                case 1:
                    ivIcon.setImageResource(R.drawable.alarm_enable);
                    break;
                default:
                    break;
            }
            tvTitle.setText(item.name);
            TextView tvWorkout = (TextView) view.findViewById(R.id.tvWorkout);
            // Time is zero-padded, e.g. hour 7 and minute 5 give 07:05.
            String timestr = String.format("%1$02d:%2$02d", item.hour, item.minute);
            tvWorkout.setText(timestr);

            ImageView ivDel = (ImageView) view.findViewById(R.id.ivDel);
            // The delete handler reads the reminder back from this tag.
            ivDel.setTag(item);

            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlarmInfoItem alarm = (AlarmInfoItem) v.getTag();
                    if(alarm!=null){
                        new AlertDialog.Builder(CalendarActivity.this)
                                .setMessage(R.string.app_del_reminder)
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes by alarm id with type code 5 and the ids, then
                                        // reloads that reminder's day and notifies the service.
                                        IBraceletplusSQLiteHelper.delCalendarAlarmData(iBraceletplusHelper, alarm.alarm_id, 5, macid, uid);
                                        initList(alarm.fireday);
                                        checkReminder();
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();
                    }
                }
            });
            return view;
        }
    }

    private void showDialog(int layoutResId, int gravity) {
        Holder holder = new ViewHolder(layoutResId);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                dialog.dismiss();
            }
        };
        showOnlyContentDialog(holder, gravity, new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        dialog.dismiss();
                    }
                },
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        Toast.makeText(CalendarActivity.this, "dismiss listener invoked!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        Toast.makeText(CalendarActivity.this, "cancel listener invoked!", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
        );
    }

    private void showOnlyContentDialog(Holder holder, int gravity, OnItemClickListener listener,
                                       OnDismissListener dismissListener, OnCancelListener cancelListener) {
        DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setOnItemClickListener(listener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts BluetoothLeService with the extra cmd set to checkReminder; it is called after each
     * add, update and delete in this class.
     */
    private void checkReminder(){
        Intent intent = new Intent(CalendarActivity.this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "checkReminder");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }
}
