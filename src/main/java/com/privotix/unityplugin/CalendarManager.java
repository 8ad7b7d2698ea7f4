/*
 * Creates, looks up and deletes events in the device calendar through the CalendarContract content
 * provider, taking string maps of parameters from callers. addCalendar first resolves a calendar
 * row whose NAME matches the configured name, creating a local calendar when none exists. It then
 * inserts the event, one extended-property row and one reminder row per requested offset.
 * deleteCalendar and checkCalendarEvent scan every event row the provider returns and match on
 * title plus start and end given in seconds. The naming fields are instance state on a shared
 * singleton, so names set by one addCalendar call stay in force for all later calls.
 */
package com.privotix.unityplugin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarManager {
    private static final String TAG = "CalendarManager";
    /**
     * Provider URIs for the calendars and events tables, parsed again on each use.
     */
    private String CALENDER_URL = "content://com.android.calendar/calendars";
    private String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";
    /**
     * Identity of the calendar this class creates and looks up. checkCalendarAccount matches on
     * NAME alone, and addCalendar may overwrite all four values from its parameter map.
     */
    private String CALENDARS_NAME = "mobilelegends";
    private String CALENDARS_ACCOUNT_NAME = "calendaruser@calendar.example";
    private String CALENDARS_ACCOUNT_TYPE = "com.mobile.legends";
    private String CALENDARS_DISPLAY_NAME = "MobileLegends";

    /**
     * Created lazily by getInstance on first call, with no locking around the null check.
     */
    private static CalendarManager mInstance;

    /**
     * 单例
     */
    public static CalendarManager getInstance() {
        if (mInstance == null) {
            mInstance = new CalendarManager();
        }
        return mInstance;
    }

    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
     *
     * @param context 上下文
     * @return 获取查询到或者添加的日历账户的ID, 失败返回-1;
     */
    private int checkAndAddCalendarAccount(Context context) {
        // The lookup comes first so that a calendar created on an earlier run is reused rather
        // than created again.
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // The long id returned by the insert is not used; the id is read back through the
                // same NAME lookup, which gives -1 if the new row is not found under
                // CALENDARS_NAME.
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 检查是否存在日历事件账户
     *
     * @return 存在返回账户ID, 否则返回-1
     */
    private int checkCalendarAccount(Context context) {
        // No selection is given, so every calendar visible to the app comes back with only the _ID
        // and NAME columns, and the filtering happens in Java.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL),
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME},
                null, null, null);
        try {
            if (cursor == null) {
                return -1;
            }
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // Returns the first row whose NAME equals CALENDARS_NAME exactly, and later rows
                // with the same name are ignored. A null NAME never matches because equals is
                // called on the field.
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.NAME));
                    if (CALENDARS_NAME.equals(name)) {
                        int id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                        return id;
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            // The finally block also runs on the early return inside the loop, so the cursor is
            // closed on every path.
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * 添加日历事件账户
     *
     * @return 返回添加事件账户的ID
     */
    private long addCalendarAccount(Context context) {
        String timeZone;

        // android.icu TimeZone is available from API 24 (N), and older releases use the Time
        // helper instead; both give a zone ID string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            timeZone = TimeZone.getDefault().getID();
        } else {
            timeZone = Time.getCurrentTimezone();
        }
        ContentValues value = new ContentValues();
        // ContentValues keeps only the last value put for each key. ACCOUNT_NAME is therefore the
        // configured name, and ACCOUNT_TYPE ends up as ACCOUNT_TYPE_LOCAL from the later put
        // rather than CALENDARS_ACCOUNT_TYPE.
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 1);
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        value.put(CalendarContract.Calendars.IS_PRIMARY, 1);

        Uri calendarAccountUri = Uri.parse(CALENDER_URL);
        // The provider accepts calendar inserts only from a sync adapter, which is signalled by
        // the CALLER_IS_SYNCADAPTER flag together with account name and type query parameters.
        calendarAccountUri = calendarAccountUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();
        Uri calendarAccountUriResult = context.getContentResolver().insert(calendarAccountUri, value);
        // A null result means the provider rejected the insert, and -1 tells
        // checkAndAddCalendarAccount that creation failed.
        if (calendarAccountUriResult == null) {
            return -1;
        }
        // parseId reads the trailing numeric segment of the returned row URI.
        long id = ContentUris.parseId(calendarAccountUriResult);
        return id;
    }

    /**
     * 添加日历事件
     *
     * @param context 上下文
     */
    public void addCalendar(Context context, HashMap<String, String> paramsMap) {
        // A missing context or map makes the call a silent no-op.
        if (context == null || paramsMap == null) {
            return;
        }

        try {
            // Any of these four keys replaces the matching field before the account lookup. The
            // lookup and any calendar created here use the new values, and those values remain on
            // the singleton for later calls.
            if (paramsMap.containsKey("CALENDARS_NAME")) {
                CALENDARS_NAME = paramsMap.get("CALENDARS_NAME");
            }
            if (paramsMap.containsKey("CALENDARS_ACCOUNT_NAME")) {
                CALENDARS_ACCOUNT_NAME = paramsMap.get("CALENDARS_ACCOUNT_NAME");
            }
            if (paramsMap.containsKey("CALENDARS_ACCOUNT_TYPE")) {
                CALENDARS_ACCOUNT_TYPE = paramsMap.get("CALENDARS_ACCOUNT_TYPE");
            }
            if (paramsMap.containsKey("CALENDARS_DISPLAY_NAME")) {
                CALENDARS_DISPLAY_NAME = paramsMap.get("CALENDARS_DISPLAY_NAME");
            }
        } catch (Throwable t1) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "addCalendar, error: " + t1.toString());
            }
        }

        int calId = checkAndAddCalendarAccount(context); //获取日历账户的ID
        if (calId < 0) { //获取账户ID失败直接返回，添加日历事件失败
            return;
        }
        try {
            // An absent title or description becomes an empty string.
            String title = paramsMap.containsKey("title") ? paramsMap.get("title") : "";
            String description = paramsMap.containsKey("description") ? paramsMap.get("description") : "";
            long start = 0;
            long end = 0;

            // startTime and endTime are Unix seconds given as decimal strings. A missing or
            // unparseable value leaves 0, and the error is logged only when Utile.isDebug() is
            // true.
            if (paramsMap.containsKey("startTime")) {
                try {
                    start = Long.parseLong(paramsMap.get("startTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, startTime, error: " + t2.toString());
                    }
                }
            }

            if (paramsMap.containsKey("endTime")) {
                try {
                    end = Long.parseLong(paramsMap.get("endTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, endTime, error: " + t2.toString());
                    }
                }
            }

            //提前多长时间提醒
            ArrayList<Integer> reminderList = new ArrayList<Integer>();
            // alarmBeforeStartTime is a comma-separated list of offsets in seconds, one reminder
            // each. Parsing stops at the first bad entry: "300,abc" keeps [300], while "abc"
            // leaves the list empty because the exception also skips the default add below.
            // parseInt does not trim, so "300, 600" fails on its second part.
            try {
                String alarmBeforeStartTime = paramsMap.get("alarmBeforeStartTime");
                if (alarmBeforeStartTime != null && !alarmBeforeStartTime.isEmpty()) {
                    String[] alarmTimeArray = alarmBeforeStartTime.split(",");
                    for (String timeStr : alarmTimeArray) {
                        int alarmBeforeShowTime = Integer.parseInt(timeStr);
                        reminderList.add(alarmBeforeShowTime);
                    }
                }
                // 没有提醒时间时默认在开始时提醒
                if (reminderList.isEmpty()) {
                    reminderList.add(0);
                }
            } catch (Throwable t3) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, alarmBeforeStartTime, error: " + t3.toString());
                }
            }

            boolean isAllDay = true; //提醒时间是否是全天
            try {
                // Boolean.parseBoolean never throws and returns false for null or for any text
                // other than "true" in any letter case. A missing allDay key therefore gives a
                // non-all-day event despite the true initial value.
                isAllDay = Boolean.parseBoolean(paramsMap.get("allDay"));
            } catch (Throwable t4) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "shareContent, allDay, error: " + t4.toString());
                }
            }

            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "shareContent, title: " + title + ", description: " + description
                        + ", startTime: " + start
                        + ", endTime: " + end);
            }

            //添加事件
            String timeZone;

            // Same API-level switch for the time zone as in addCalendarAccount.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                timeZone = TimeZone.getDefault().getID();
            } else {
                timeZone = Time.getCurrentTimezone();
            }
            ContentValues value = new ContentValues();
            value.put(CalendarContract.Events.TITLE, title);
            value.put(CalendarContract.Events.DESCRIPTION, description);
            value.put(CalendarContract.Events.CALENDAR_ID, calId); //插入账户的id
            // For example, 1700000000 seconds is stored as 1700000000000 ms, and a missing start
            // is stored as 0.
            value.put(CalendarContract.Events.DTSTART, start * 1000L); //10位秒变成13位毫秒
            value.put(CalendarContract.Events.DTEND, end * 1000L);
            value.put(CalendarContract.Events.HAS_ALARM, 1);//设置有提醒才能收到提醒
            value.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);//这个是时区，必须有，
            value.put(CalendarContract.Events.ALL_DAY, isAllDay ? "1" : "0"); // 0： 非全天提醒， 1：全天提醒。
            // The event is inserted as a normal caller, without the sync-adapter flag, into the
            // calendar resolved above.
            Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), value);

            if (newEvent == null) { //添加日历事件失败直接返回
                return;
            }

            //事件提醒的设定
            long id = ContentUris.parseId(newEvent);
            // The extended-properties table is writable only by a sync adapter, so the same flag
            // and account parameters are attached, with the type parameter taken from
            // CALENDARS_ACCOUNT_TYPE.
            Uri event_extended_properties_uri = CalendarContract.ExtendedProperties.CONTENT_URI;
            event_extended_properties_uri = event_extended_properties_uri.buildUpon()
                    .appendQueryParameter(
                            CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(
                            CalendarContract.Calendars.ACCOUNT_NAME,
                            CALENDARS_ACCOUNT_NAME)
                    .appendQueryParameter(
                            CalendarContract.Calendars.ACCOUNT_TYPE,
                            CALENDARS_ACCOUNT_TYPE).build();
            final ContentValues eventValues_extend = new ContentValues();
            // Stores one property row for the new event id, with a fixed name and a JSON string as
            // its value.
            eventValues_extend.put(
                    CalendarContract.ExtendedProperties.EVENT_ID, id);
            eventValues_extend.put(CalendarContract.ExtendedProperties.NAME,
                    "agenda_info");
            eventValues_extend.put(CalendarContract.ExtendedProperties.VALUE,
                    "{\"need_alarm\":true}");

            final Uri eventExtendedUri = context.getContentResolver().insert(
                    event_extended_properties_uri, eventValues_extend);
            // If this insert fails, the event stays in the calendar but gets no reminder rows.
            if (eventExtendedUri == null) {
                return;
            }

            // One reminder row is added per offset; the default list [0] gives a single alert at
            // the start time.
            for (Integer time : reminderList) {
                addReminder(context, id, time);
            }
        } catch (Throwable t) {
            // Any exception after the account lookup, including one from the provider, ends here,
            // so the caller gets no signal of failure.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "addCalendar, error: " + t.toString());
            }
        }
    }

    /**
     * Inserts one alert-method reminder for eventId and returns its row URI, or null if the insert
     * fails. alarm is in seconds, and integer division turns it into minutes: 300 gives 5, 90
     * gives 1, and anything under 60 gives 0, an alert at start.
     */
    Uri addReminder(final Context context, final long eventId, final int alarm) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, alarm / 60);// 秒转换为分钟
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri reminderUri = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
        return reminderUri;
    }

    /**
     * Deletes every event row whose title, start and end match the map. The scan covers every
     * event the provider returns, not only the calendar this class manages. Nothing matches when
     * the title is empty, because isSameEvent rejects that case.
     */
    public void deleteCalendar(Context context, HashMap<String, String> paramsMap) {
        if (context == null || paramsMap == null) {
            return;
        }
        // 先查询所有event, 再删除匹配的事件
        Cursor event = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null,
                null, null, null);
        try {
            String title = paramsMap.containsKey("title") ? paramsMap.get("title") : "";
            long start = 0;
            long end = 0;

            // Unparseable times stay 0 and can then match only rows whose DTSTART and DTEND are 0.
            if (paramsMap.containsKey("startTime")) {
                try {
                    start = Long.parseLong(paramsMap.get("startTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, startTime, error: " + t2.toString());
                    }
                }
            }

            if (paramsMap.containsKey("endTime")) {
                try {
                    end = Long.parseLong(paramsMap.get("endTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, endTime, error: " + t2.toString());
                    }
                }
            }

            if (event == null) {
                return;
            }

            int count = event.getCount();
            if (count > 0) {
                event.moveToFirst();
                while (!event.isAfterLast()) {
                    if (isSameEvent(event, title, start, end, "deleteCalendar")) {
                        // Calendars._ID and the event table's id are both the "_id" column, so
                        // this reads the event's own row id.
                        int id = event.getInt(event.getColumnIndex(CalendarContract.Calendars._ID)); //获取日历中事件的id
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                        int rows = context.getContentResolver().delete(deleteUri, null, null);
                        // A -1 result stops the scan and leaves any later matching rows in place.
                        if (rows == -1) {
                            //事件删除失败
                            return;
                        }
                    }
                    event.moveToNext();
                }
            }
        } finally {
            if (null != event) {
                event.close();
            }
        }
    }

    /**
     * 检查事件是否存在
     *
     * @param context 上下文
     * @return 存在返回true, 否则返回false
     */
    public boolean checkCalendarEvent(Context context, HashMap<String, String> paramsMap) {
        // A null context, or a null cursor below, gives false before any matching is done.
        if (context == null) {
            return false;
        }
        // 先查询所有event, 再查找匹配的事件
        Cursor event = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null,
                null, null, null);
        if (event == null) {
            return false;
        }
        try {
            // The map is read inside the try, so a null map throws here and the catch below turns
            // that into false.
            String title = paramsMap.containsKey("title") ? paramsMap.get("title") : "";
            long start = 0;
            long end = 0;

            if (paramsMap.containsKey("startTime")) {
                try {
                    start = Long.parseLong(paramsMap.get("startTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, startTime, error: " + t2.toString());
                    }
                }
            }

            if (paramsMap.containsKey("endTime")) {
                try {
                    end = Long.parseLong(paramsMap.get("endTime"));
                } catch (Throwable t2) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "addCalendar, endTime, error: " + t2.toString());
                    }
                }
            }

            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "shareContent, title: " + title + ", startTime: " + start + ", endTime: " + end);
            }

            int count = event.getCount();
            if (count > 0) {
                event.moveToFirst();
                // Stops at the first matching row; further duplicates are not looked at.
                while (!event.isAfterLast()) {
                    if (isSameEvent(event, title, start, end, "checkCalendarEvent")) {
                        return true;
                    }
                    event.moveToNext();
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "checkCalendarEvent, error: " + e.toString());
            }
        } finally {
            if (null != event) {
                event.close();
            }
        }
        return false;
    }

    /**
     * True when the cursor's row has the title and starts and ends at start and end (seconds)
     * times 1000. An empty title never matches. A row whose DTSTART or DTEND does not parse (a
     * recurring event has no DTEND, a value may be null) does not match, so the search goes on.
     */
    private static boolean isSameEvent(Cursor event, String title, long start, long end, String from) {
        String eventTitle = event.getString(event.getColumnIndex(CalendarContract.Events.TITLE));
        long eventStart;
        long eventEnd;
        try {
            eventStart = Long.parseLong(event.getString(event.getColumnIndex(CalendarContract.Events.DTSTART)));
            eventEnd = Long.parseLong(event.getString(event.getColumnIndex(CalendarContract.Events.DTEND)));
        } catch (Exception e) {
            if (Utile.isDebug()) {
                // from names the calling method, so the log shows which scan met the unparseable
                // row.
                Utile.LogError(TAG, from + ", error: " + e.toString());
            }
            return false;
        }
        // Times are compared in milliseconds and must be equal. Start 1700000000 matches only
        // DTSTART 1700000000000, so a stored time with nonzero milliseconds never matches. The
        // title comparison is case-sensitive.
        return !TextUtils.isEmpty(title) && title.equals(eventTitle) && eventStart == start * 1000L && eventEnd == end * 1000L;
    }
}
