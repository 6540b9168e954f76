/*
 * Turns millisecond timestamps into short labels for message lists, chat bubbles and read or
 * delivery receipts. Most labelling methods compare a timestamp with a base time and pick a time
 * of day, a yesterday label, a weekday name, or a month-day or year-month-day date. All methods
 * are static and share three SimpleDateFormat fields. The time formatter is created on the first
 * call that passes a Context and is then kept, so its pattern follows the device's 12/24-hour
 * setting at that moment. Other helpers give the hour, Monday's day of month, AM/PM string
 * resource ids, and timestamps for the next 8:00 and for one second after the next midnight, all
 * in the default time zone's Calendar.
 */
package com.weibo.messenger.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

  /**
   * Month and day only, used when the timestamp falls in the same year as the base.
   */
  private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("MM-dd");
  /**
   * Stays null until a method with a Context builds it. The pattern is fixed from the 24-hour
   * setting seen at that first call.
   */
  private static SimpleDateFormat mTimeFormatter = null;
  private static SimpleDateFormat mDateYearFormatter = new SimpleDateFormat("yyyy-MM-dd");

  public static String getDetailTimeDisplayString(long date) {
    return null;
  }
  public static String getCurrentDate() {
    // Unlike the shared fields, this formatter is built anew on each call.
    SimpleDateFormat mCurrentDateFormatter = new SimpleDateFormat("yyyy年MM月dd日");
    return mCurrentDateFormatter.format(new Date());
  }
  
  public static String getDisplayDate(long date) {
    return mDateYearFormatter.format(date);
  }

  /**
   * The "hh:mm" pattern carries no AM/PM marker. The chat labels below prepend one from
   * getAmPmEvening.
   */
  public static String getTimeDisplayString(long date, Context context) {
    if (null == mTimeFormatter) {
      mTimeFormatter = new SimpleDateFormat((DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm"));
    }
    return mTimeFormatter.format(date);
  }

  /**
   * Shows the time of day if date falls after local midnight starting base's day, and month-day
   * otherwise. Example: base is 10:30, so endOfLastday is that day's 00:00. A date at 09:00 gives
   * "09:00", while 23:00 the previous evening gives "MM-dd".
   */
  public static String getLastReadOrDeliveryTimeDisplayString(long date, long base, Context context) {
    long gap = base - date;
    Calendar dateCal = Calendar.getInstance();
    dateCal.setTimeInMillis(base);
    long endOfLastday = base - getMilliSecondsDistanceFromLastDay(dateCal);
    String display;
    if (null == mTimeFormatter) {
      mTimeFormatter = new SimpleDateFormat((DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm"));
    }
    // A date more than 24 hours after base (gap below -86,400,000) gets month-day, even though it
    // lies past endOfLastday.
    if (gap < -24 * 3600 * 1000) {
      display = mDateFormatter.format(date);
    } else if (date > endOfLastday) {
      display = mTimeFormatter.format(date);
    } else {
      display = mDateFormatter.format(date);
    }

    return display;
  }


  /**
   * Returns the hour as 0 to 23, not the 12-hour value.
   */
  public static int getHour(long date) {
    Calendar mCalendar = Calendar.getInstance();
    mCalendar.setTimeInMillis(date);
    int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
    return mHour;
  }

  /**
   * Chat-bubble label. Every branch ends with the AM/PM text plus the time, and only the prefix
   * depends on gap.
   */
  public static CharSequence getDisplaytimeInChatBox(long date, long base, Context context) {
    if (null == mTimeFormatter) {
      mTimeFormatter = new SimpleDateFormat((DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm"));
    }
    String display = "";
    // helper variable
    long gap = base - date;
    Calendar dateCal = Calendar.getInstance();
    dateCal.setTimeInMillis(date);
    // DATE is the day of the month, which is enough to tell today from yesterday within a gap
    // under 24 hours.
    int dateDay = dateCal.get(Calendar.DATE);
    int dateDayOfWeek = dateCal.get(Calendar.DAY_OF_WEEK);
    int dateYear = dateCal.get(Calendar.YEAR);
    Calendar baseCal = Calendar.getInstance();
    baseCal.setTimeInMillis(base);
    int baseDay = baseCal.get(Calendar.DATE);
    int baseDayOfWeek = baseCal.get(Calendar.DAY_OF_WEEK);
    int baseYear = baseCal.get(Calendar.YEAR);
    // figure out result
    if (gap < 0) {
      // A date later than base gets the full month-day prefix.
      display = mDateFormatter.format(date) + " " +context.getString(getAmPmEvening(date))
          + mTimeFormatter.format(date);
    } else if (gap < (1000 * 24 * 3600)) { // before 24 hours or smaller
      if (dateDay == baseDay) {   // in today
        display = context.getString(getAmPmEvening(date)) + mTimeFormatter.format(date);
      } else {
        display = context.getString(R.string.last_day) + " " + context.getString(getAmPmEvening(date))+ mTimeFormatter.format(date);
      }
    } else if (gap < (1000 * 24 * 3600 * 7)) { // in one week
      // With a gap of one to seven days, the same weekday means exactly seven calendar days back.
      // Example: date Monday 23:00 and base next Monday 08:00 give a date instead of a weekday
      // name.
      if (baseDayOfWeek != dateDayOfWeek) {
        // Has no default case because the seven constants cover every DAY_OF_WEEK value.
        switch (dateDayOfWeek) {
        case Calendar.MONDAY:
          display = context.getString(R.string.monday_of_week) + " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.TUESDAY:
          display = context.getString(R.string.tuesday_of_week) + " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.WEDNESDAY:
          display = context.getString(R.string.wednesday_of_week)+ " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.THURSDAY:
          display = context.getString(R.string.thursday_of_week)+ " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.FRIDAY:
          display = context.getString(R.string.friday_of_week)+ " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.SATURDAY:
          display = context.getString(R.string.saturday_of_week)+ " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        case Calendar.SUNDAY:
          display = context.getString(R.string.sunday_of_week)+ " " + context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
          break;
        }
      } else {
        // The year is added only when the date lies in a different calendar year from base.
        if (dateYear == baseYear) {
          display = mDateFormatter.format(date) + " " +context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
        } else {
          display = mDateYearFormatter.format(date) + " " +context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
        }
      }
    } else {
      if (dateYear == baseYear) {
        display = mDateFormatter.format(date) + " " +context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
      } else {
        display = mDateYearFormatter.format(date) + " " +context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
      }
    }

    return display;
  }

  /**
   * Same branching as getDisplaytimeInChatBox, but only a date on base's own day shows a time.
   * Yesterday, weekday and date labels show no time.
   */
  public static String getDisplaytime(long date, long base, Context context) {
    if (null == mTimeFormatter) {
      mTimeFormatter = new SimpleDateFormat((DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm"));
    }
    String display = "";
    // helper variable
    long gap = base - date;
    Calendar dateCal = Calendar.getInstance();
    dateCal.setTimeInMillis(date);
    int dateDay = dateCal.get(Calendar.DATE);
    int dateDayOfWeek = dateCal.get(Calendar.DAY_OF_WEEK);
    int dateYear = dateCal.get(Calendar.YEAR);
    Calendar baseCal = Calendar.getInstance();
    baseCal.setTimeInMillis(base);
    int baseDay = baseCal.get(Calendar.DATE);
    int baseDayOfWeek = baseCal.get(Calendar.DAY_OF_WEEK);
    int baseYear = baseCal.get(Calendar.YEAR);
    // figure out result
    if (gap < 0) {
      display = mDateFormatter.format(date);;
    } else if (gap < (1000 * 24 * 3600)) { // before 24 hours or smaller
      if (dateDay == baseDay) {   // in today
        
        display =  context.getString(getAmPmEvening(date))+mTimeFormatter.format(date);
      } else {
        display = context.getString(R.string.last_day);
      }
    } else if (gap < (1000 * 24 * 3600 * 7)) { // in one week
      if (baseDayOfWeek != dateDayOfWeek) {
        switch (dateDayOfWeek) {
        case Calendar.MONDAY:
          display = context.getString(R.string.monday_of_week);
          break;
        case Calendar.TUESDAY:
          display = context.getString(R.string.tuesday_of_week);
          break;
        case Calendar.WEDNESDAY:
          display = context.getString(R.string.wednesday_of_week);
          break;
        case Calendar.THURSDAY:
          display = context.getString(R.string.thursday_of_week);
          break;
        case Calendar.FRIDAY:
          display = context.getString(R.string.friday_of_week);
          break;
        case Calendar.SATURDAY:
          display = context.getString(R.string.saturday_of_week);
          break;
        case Calendar.SUNDAY:
          display = context.getString(R.string.sunday_of_week);
          break;
        }
      } else {
        if (dateYear == baseYear) {
          display = mDateFormatter.format(date);
        } else {
          display = mDateYearFormatter.format(date);
        }
      }
    } else {
      if (dateYear == baseYear) {
        display = mDateFormatter.format(date);
      } else {
        display = mDateYearFormatter.format(date);
      }
    }

    return display;
  }

  /**
   * Returns the day of the month of the Monday in base's week, with Sunday counted as the week's
   * last day. Example: Sunday (1) becomes 0, then 7, so it moves back 6 days; Wednesday (4) moves
   * back 2. Calendar.add rolls over months, so the result can be a day such as 30.
   */
  public static int getMondayOfWeekDate(long base) {
    Calendar baseCal = Calendar.getInstance();
    baseCal.setTimeInMillis(base);
    int day_of_week = baseCal.get(Calendar.DAY_OF_WEEK) - 1;
    if (day_of_week == 0) {
      day_of_week = 7;  // one week own 7 days
    }
    baseCal.add(Calendar.DATE, -day_of_week + 1);
    return baseCal.get(Calendar.DATE);
  }
  
  /**
   * Returns a string resource id, not text, so callers pass it to context.getString.
   */
  public static int getAmPmEvening(long date) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date);
    int ampm = cal.get(Calendar.AM_PM);
    return ampm == Calendar.AM ? R.string.ampm_am : R.string.ampm_pm;
  }

  public static long getMilliSecondsDistanceFromFirstDayOfWeek(Calendar cal) {
    int day = cal.get(Calendar.DAY_OF_WEEK);
    // (day - 2 + 7) % 7 maps Monday (2) to 0 and Sunday (1) to 6. Example: Tuesday 10:00 gives
    // 86,400,000 + 36,000,000 = 122,400,000 ms since Monday 00:00.
    return (day - 2 + 7) % 7 * 24 * 3600 * 1000 + getMilliSecondsDistanceFromLastDay(cal);
  }

  public static long getMilliSecondsDistanceFromLastDay(
      Calendar cal) {
    // Milliseconds since local midnight, at most 86,399,999, so the int arithmetic cannot
    // overflow.
    return (((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal
        .get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));
  }

  /**
   * Gives the same instant as System.currentTimeMillis, read through a Calendar.
   */
  public static long getCurrentMilliSeconds() {
    Calendar cal = Calendar.getInstance();
    long time = cal.getTimeInMillis();
    return time;
  }

  /**
   * Get timestamp of next 8:00am (in morning)
   */
  public static long getNext8am() {
    Calendar cal = Calendar.getInstance();
    long timestamp = System.currentTimeMillis();
    cal.setTimeInMillis(timestamp);
    // The code subtracts the elapsed time of day to reach today's midnight, then adds 8 hours,
    // plus a day when it is already 8:00 or later. Example: 09:15 gives 08:00 tomorrow, 07:00
    // gives 08:00 today, and exactly 08:00:00.000 gives tomorrow.
    if((cal.get(Calendar.HOUR_OF_DAY)) >= 8) {
      // call in next day
      timestamp = timestamp + 24*60*60*1000 - cal.get(Calendar.MILLISECOND) - ( cal.get(Calendar.SECOND)+ cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.HOUR_OF_DAY)*60*60) * 1000  + 8*60*60*1000;
    } else {
      // call in today
      timestamp = timestamp + 8*60*60*1000 - cal.get(Calendar.MILLISECOND) - ( cal.get(Calendar.SECOND)+ cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.HOUR_OF_DAY)*60*60) * 1000 ;
    }
    cal.setTimeInMillis(timestamp);
    return timestamp;
  }

  /**
   * Get timestamp of next midnight plus one second
   */
  public static long getNext12pmPlus1s() {
    Calendar cal = Calendar.getInstance();
    long timestamp = System.currentTimeMillis();
    cal.setTimeInMillis(timestamp);
    // next day, than decrease current ts
    timestamp = timestamp + 24*60*60*1000  - cal.get(Calendar.MILLISECOND) - ( cal.get(Calendar.SECOND)+ cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.HOUR_OF_DAY)*60*60) * 1000  + 1*1000;
    cal.setTimeInMillis(timestamp);
    // Logs the resulting day of month, hour, minute and second for debugging.
    MyLog.d("DateUtil", cal.get(Calendar.DATE)+" "+cal.get(Calendar.HOUR_OF_DAY)+" "+cal.get(Calendar.MINUTE)+" "+cal.get(Calendar.SECOND));  
    return timestamp;
  }
  
}
