/*
 * Static helpers that break a seconds count into hours, minutes and seconds, and format seconds as
 * a signed mm:ss string.
 */
package com.lorbelix.itunesmusicsdk.util;

public class Utils {

    /**
     * Takes whole hours, then whole minutes of the rest, then the leftover seconds: 3725 gives {1,
     * 2, 5}.
     */
    public static int[] splitToComponentTimes(long timeper) {
        int longval;
        longval = (int) timeper;
        int hours = (int) longval / 3600;
        int remainder = (int) longval - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = {hours, mins, secs};
        return ints;
    }

    /**
     * Same arithmetic and output as splitToComponentTimes.
     */
    public static int[] splitToComponentTimesMins(long timeper) {
        int longval;
        longval = (int) timeper;
        int hours = (int) longval / 3600;
        int remainder = (int) longval - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = {hours, mins, secs};
        return ints;
    }

    /**
     * Minutes are not wrapped at 60 and are only padded to two digits: -75 gives "-01:15", 3725
     * gives "62:05".
     */
    static public String formatSeconds(int timeInSeconds) {
        String sign = "";
        if (timeInSeconds < 0) {
            sign = "-";
            timeInSeconds = -timeInSeconds;
        }
        int Mins = timeInSeconds / 60;
        int Secs = timeInSeconds % 60;

        String minutes = (Mins > 9 ? "" : "0") + Mins;
        String seconds = (Secs > 9 ? "" : "0") + Secs;
        String time = sign + minutes + ":" + seconds;
        return time;
    }
}
