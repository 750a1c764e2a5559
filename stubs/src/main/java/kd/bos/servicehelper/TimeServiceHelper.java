package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's time service: the text of a date.
 */
public class TimeServiceHelper {

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
