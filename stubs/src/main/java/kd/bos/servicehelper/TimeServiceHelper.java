package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the platform's time service: the server's current time.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
