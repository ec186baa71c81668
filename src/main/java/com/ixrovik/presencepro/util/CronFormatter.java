package com.ixrovik.presencepro.util;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.PPApp;

import java.text.DecimalFormat;

public class CronFormatter {

    private static DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Take day 1 thru 7 and return a day of the week
     *
     * @param id the id of the day to be returned
     * @return the day of the week
     */
    private static String dayName(String id) {
        // Ids "1" to "7" map to Sunday through Saturday; any other id returns null, and a null id
        // throws.
        String day = null;
        if (id.equals("1")) {

            day = PPApp.appContext.getString(R.string.sun);

        } else if (id.equals("2")) {
            day = PPApp.appContext.getString(R.string.mon);

        } else if (id.equals("3")) {

            day = PPApp.appContext.getString(R.string.tue);

        } else if (id.equals("4")) {

            day = PPApp.appContext.getString(R.string.wed);

        } else if (id.equals("5")) {
            day = PPApp.appContext.getString(R.string.thu);

        } else if (id.equals("6")) {

            day = PPApp.appContext.getString(R.string.fri);

        } else if (id.equals("7")) {

            day = PPApp.appContext.getString(R.string.sat);
        }

        return day;
    }

    /**
     * Takes {hour, minute, day-of-week} and builds a seven-field expression with seconds first and
     * year last: {"7","30","2"} gives "0 30 7 ? * 2 *".
     */
    public static String toCronString(String[] m_String) {
        String m_CronDate = "0";
        m_CronDate += " " + m_String[1]; // Minutes
        m_CronDate += " " + m_String[0]; // Hour of Day
        m_CronDate += " ?"; // Day of the Month
        m_CronDate += " *"; // Month
        m_CronDate += " " + m_String[2]; // Day of the Week
        m_CronDate += " *"; // Year

        return m_CronDate;
    }

    /**
     * Sum the array elements weighted by 1, 60 and 3600 into a number of seconds.
     *
     * @param m_Time long[] Array of three time parts
     * @return the number of seconds as a string
     */
    public static String toSeconds(long[] m_Time) {
        long m_Seconds = m_Time[0];
        long m_Minutes = m_Time[1];
        long m_Hours = m_Time[2];

        // Example: {15, 30, 2} gives 15 + 1800 + 7200 = "9015".
        return String.valueOf(m_Seconds + (m_Minutes * 60L) + (m_Hours * 3600L));
    }

    /**
     * Take seconds and convert to rule time format.. example "10:30 AM"
     *
     * @param seconds the number of seconds past midnight
     * @return the formated time
     */
    public static String formatTimeOfDay(int seconds) {

        long m_Seconds = seconds;


        // Example: 47100 s is 13 h 5 min, shown as "01:05" with PM. Leftover seconds are dropped.
        int m_Hours = (int) m_Seconds / 3600;
        m_Seconds = m_Seconds - (m_Hours * 3600);
        int m_Min = (int) m_Seconds / 60;
        m_Seconds = m_Seconds - (m_Min * 60);
        int m_Sec = (int) m_Seconds;

        String s = m_Hours < 12 ? PPApp.appContext.getString(R.string.am) : PPApp.appContext.getString(R.string.pm);

        // Hour 12 stays 12 with PM, and hour 0 stays 00 with AM.
        if (m_Hours > 12) m_Hours -= 12;
        return PPApp.appContext.getString(R.string.schedule_time_day_apm, twoDigitFormat.format(m_Hours) + ":" + twoDigitFormat.format(m_Min), s);
    }

    public static String describeCronDays(String value) {

        String day = "";
        if (value == null) {
            return day;
        } else if (value.equals("127")) {
            return PPApp.appContext.getString(R.string.rule_schedule_everyday_repeats);
        }
        // Bit 0 is Sunday: 42 (binary 0101010) gives Mon & Wed & Fri. A value of 0 gives an empty
        // string, and non-numeric text throws NumberFormatException.
        int[] m_DayArray = toBitArray(Integer.valueOf(value));

        int x = 0;


        for (int i = 0; i < m_DayArray.length; i++) {
            if (m_DayArray[i] == 1) {
                // The separator goes only before the second and later days.
                if (i > 0 && x > 0) {
                    day = day + " & ";
                }
                x++;
                day = day + dayName(String.valueOf(i + 1));
            }
        }
        return day;
    }

    /**
     * Take Cron string and turn it into rule schedule text with time, AM/PM and days
     *
     * @param cronString a cron formated string
     * @return the formated time in a string
     */
    public static String describeCron(String cronString) {
        // Field 1 is minutes, field 2 the hour and field 5 the day of week, matching the output of
        // toCronString; shorter strings throw.
        String[] m_CronSplit;
        m_CronSplit = cronString.split(" ");
        String m_Minutes;


        int m_Hour = Integer.valueOf(m_CronSplit[2]);

        // 13 becomes 1 and 12 stays 12, but 0 stays 0. The hour is not zero-padded, unlike the
        // minutes.
        if (m_Hour != 12) {
            m_Hour = m_Hour % 12;
        }
        m_Minutes = twoDigitFormat.format(Integer.valueOf(m_CronSplit[1]));

        String m_AMPM = null;
        if (Integer.valueOf(m_CronSplit[2]) < 12) {
            m_AMPM = PPApp.appContext.getString(R.string.am);
        } else {
            m_AMPM = PPApp.appContext.getString(R.string.pm);
        }


        String m_Days = m_CronSplit[5];

        String day = null;

        // Example: "0 5 13 ? * 2,4 *" gives time "1:05", PM, and Mon & Wed after the "on" text.
        if (m_Days.equals("*")) {
            day = PPApp.appContext.getString(R.string.rule_schedule_everyday_repeats);
        } else if (m_Days.contains(",")) {
            day = PPApp.appContext.getString(R.string.on) + " ";
            String[] m_DayArray = m_Days.split(",");
            for (int i = 0; i < m_DayArray.length; i++) {
                if (i == (m_DayArray.length - 1)) {
                    day = day + dayName(m_DayArray[i]);
                } else {
                    day = day + dayName(m_DayArray[i]) + " & ";
                }

            }
        } else {
            day = PPApp.appContext.getString(R.string.on) + " ";
            day = day + dayName(m_Days);
        }

        String timeStr = m_Hour + ":" + m_Minutes;

        return PPApp.appContext.getString(R.string.schedule_str, timeStr, m_AMPM, day);
    }

    /**
     * Same as describeCron() but only return the time, no days. example : "10:30 AM"
     *
     * @param cronString a cron formated string
     * @return the formated time in a string
     */
    public static String describeCronTime(String cronString) {
        String[] m_CronSplit;
        m_CronSplit = cronString.split(" ");


        // Uses the same hour, minute and AM/PM rules as describeCron.
        int m_Hour = Integer.valueOf(m_CronSplit[2]);

        if (m_Hour != 12) {
            m_Hour = m_Hour % 12;
        }
        String m_Minutes = twoDigitFormat.format(Integer.valueOf(m_CronSplit[1]));

        String m_AMPM = null;
        if (Integer.valueOf(m_CronSplit[2]) < 12) {
            m_AMPM = PPApp.appContext.getString(R.string.am);
        } else {
            m_AMPM = PPApp.appContext.getString(R.string.pm);
        }

        String timeStr = m_Hour + ":" + m_Minutes;
        return PPApp.appContext.getString(R.string.schedule_time_day_apm, timeStr, m_AMPM);
    }


    /**
     * Fills seven slots, least significant bit first; values above 127 or below 0 run past the
     * array and throw.
     */
    private static int[] toBitArray(int number) {
        int[] bits = new int[7];
        int i = 0;
        while (number != 0) {
            bits[i] = number & 1;
            number = number >>> 1;
            i++;
        }
        return bits;
    }

}
