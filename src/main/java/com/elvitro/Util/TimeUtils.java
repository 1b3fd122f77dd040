/*
 * Formats a given timestamp or the current time as a string with SimpleDateFormat, returning an
 * empty string when the pattern is rejected.
 */
package com.elvitro.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {

    public static final String PATTERN_TIME1 = "yyyy.MM.dd_HH:mm:ss";

    /**
     * 得到时间
     *
     * @return 时间
     */
    public static String getDataStr(long time, boolean realTime) {
        // Defaults the pattern to year-month-day, formatted in the device's default locale and
        // time zone.
        return getDataStr(time,realTime,"yyyy-MM-dd");
    }

    /**
     * 得到时间
     *
     * @return 时间
     */
    public static String getDataStr(long time, boolean realTime, String pattern){
        long utcTime = time;
        // realTime marks the input as seconds, and multiplying by 1000 gives the milliseconds Date
        // expects; when it is false, time is taken as milliseconds already.
        if (realTime) {
            utcTime = time * 1000;
        }
        String result = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            result = sdf.format(new Date(utcTime));
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 按照特定格式规范时间格式字符串
     * @param pattern 时间格式
     * @return 按格式输出的当前时间字符串
     */
    public static String getDataFormatStr(String pattern){
        String result = "";
        try {
            // Locale.US keeps digits and month or day names independent of the device language.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            result = sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
