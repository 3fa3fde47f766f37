package com.beardedhen.formhatcher.server;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Format for creating date in server communications
 */
public class TimestampFormat
{
    /**
     * format and parse use the same pattern, so timestamps written to the server read back with a
     * numeric zone offset such as +1000. SimpleDateFormat is not thread-safe, so each thread has
     * its own.
     */
    @SuppressLint("SimpleDateFormat")
    private static final ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        }
    };

    public static String format(Date date)
    {
        return format.get().format(date);
    }

    public static Date parse(String source) throws ParseException
    {
        return format.get().parse(source);
    }
}
