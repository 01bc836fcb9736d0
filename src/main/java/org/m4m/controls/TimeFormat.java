/*
 * Turns a millisecond count into "mm:ss", or "hh:mm:ss" once there is at least one hour, padding
 * each field to two digits.
 */
package org.m4m.controls;

public class TimeFormat {

	public static String format(long milliseconds) {
        long totalSecs = milliseconds / 1000;
        long hours = totalSecs / 3600;
        // Minutes within the current hour: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s,
        // so "01:02:05".
        long minutes = (totalSecs / 60) - (hours * 3600 / 60);
        long seconds = totalSecs - ((hours * 3600) + (minutes * 60));

        String resultStr = "";
        if (hours == 0) {
            resultStr = pad(minutes) + ":" + pad(seconds);
        } else {
            resultStr = pad(hours) + ":" + pad(minutes) + ":" + pad(seconds);
        }

        return resultStr;
    }

    public static String pad(long number) {
        String padding = "";
        // Only adds a zero below 10; 100 or more hours print in full.
        if (number < 10) {
            padding = "0";
        }
        return padding + String.valueOf(number);
    }
}
