/* Stand-in of the host platform (kd.bos): loggers that write to the console. */
package kd.bos.logging;

public class LogFactory {

    /**
     * Output goes only to the console, with no logging configuration, unlike the platform's
     * logger.
     */
    public static Log getLog(Class<?> cls) {
        final String name = cls.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.out.println("[INFO] " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("[ERROR] " + name + ": " + msg);
                t.printStackTrace();
            }

            @Override
            public void error(Throwable t) {
                System.err.println("[ERROR] " + name + ": " + t);
                t.printStackTrace();
            }
        };
    }
}
