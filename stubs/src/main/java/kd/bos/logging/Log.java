/* Stand-in for the host platform: a named logger that writes one line per message to stderr. */
package kd.bos.logging;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** Logs a message; each "{}" in it is replaced by the next argument. */
    public void info(String format, Object... args) {
        write("INFO", format(format, args), null);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    private void write(String level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + level + " [" + Thread.currentThread().getName() + "] "
                    + name + " - " + message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
