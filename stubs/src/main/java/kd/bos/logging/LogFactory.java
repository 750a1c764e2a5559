/*
 * Gives a log that prints errors to standard error under the owner's simple name.
 */
package kd.bos.logging;

/**
 * Stand-in for the platform: logs go to standard error; info is dropped.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void error(String message) {
                System.err.println(owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error));
            }

            @Override
            public void error(String message, Throwable error) {
                error(message + ": " + error);
            }
        };
    }
}
