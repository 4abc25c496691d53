package com.syrevel.ikascope.tools;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Tools {

    /**
     * First locale of the configuration; before Nougat the configuration holds a single one.
     */
    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }

    /**
     * Days from "from" to "to", negative when "to" comes first. With calendarDays the time of day
     * is dropped, so yesterday 23:00 and today 01:00 are one day apart; without it only whole
     * 24 hour periods count, and they are 0 days apart.
     */
    public static long diffInDays(Context context, Date from, Date to, boolean calendarDays) {
        // The locale sets week rules only; the time zone is the default one.
        Calendar start = Calendar.getInstance(getCurrentLocale(context));
        start.setTime(from);
        Calendar end = Calendar.getInstance(getCurrentLocale(context));
        end.setTime(to);

        if (!calendarDays)
            return TimeUnit.MILLISECONDS.toDays(end.getTimeInMillis() - start.getTimeInMillis());

        toMidnight(start);
        toMidnight(end);
        // Rounded, because a day that crosses a daylight saving change lasts 23 or 25 hours.
        return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    private static void toMidnight(Calendar calendar) {
        // HOUR_OF_DAY, not the 12-hour HOUR field, which would leave afternoon times at noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
