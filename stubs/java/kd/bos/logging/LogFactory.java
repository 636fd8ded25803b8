// Stand-in for the platform: plain logging to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            // Only its text is printed; the platform logs the stack trace.
            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
