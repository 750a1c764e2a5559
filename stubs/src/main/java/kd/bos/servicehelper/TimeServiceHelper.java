package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's time service: the server's current time, and the text of a date.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
