/*
 * Stand-in for the runtime's log: prints each message with its level to a stream and keeps the
 * lines, so that what was logged can be shown and checked.
 */
package stubs.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.mibetix.specification.eoa.system.System;

public class ConsoleLog implements System.Log {

    private final PrintStream out;
    private final boolean debug;
    private final List<String> lines = new ArrayList<String>();

    public ConsoleLog(PrintStream out, boolean debug) {
        this.out = out;
        this.debug = debug;
    }

    /**
     * The lines logged so far, each prefixed by its level.
     */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    private synchronized void log(String level, String message, Throwable throwable) {
        String line = level + " " + message + (throwable == null ? "" : " " + throwable);
        lines.add(line);
        if (out != null) out.println(line);
    }

    public void fatal(String message) { log("FATAL", message, null); }

    public void fatal(String message, Throwable throwable) { log("FATAL", message, throwable); }

    public void debug(String message) { if (debug) log("DEBUG", message, null); }

    public void debug(String message, Throwable throwable) { if (debug) log("DEBUG", message, throwable); }

    public void trace(String message) { }

    public void trace(String message, Throwable throwable) { }

    public void info(String message) { log("INFO", message, null); }

    public void info(String message, Throwable throwable) { log("INFO", message, throwable); }

    public void error(String message) { log("ERROR", message, null); }

    public void error(String message, Throwable throwable) { log("ERROR", message, throwable); }

    public void warn(String message) { log("WARN", message, null); }

    public void warn(String message, Throwable throwable) { log("WARN", message, throwable); }

    public boolean isDebugEnabled() { return debug; }

    public boolean isInfoEnabled() { return true; }

    public boolean isTraceEnabled() { return false; }
}
