package kd.bos.logging;

/**
 * Stand-in for the platform: a log.
 */
public interface Log {

    void info(String message);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);
}
