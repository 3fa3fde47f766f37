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
     * One formatter is shared by format and parse, so timestamps written to the server read back
     * with the same pattern and a numeric zone offset such as +1000.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

    public static String format(Date date)
    {
        return format.format(date);
    }

    public static Date parse(String source) throws ParseException
    {
        return format.parse(source);
    }
}
