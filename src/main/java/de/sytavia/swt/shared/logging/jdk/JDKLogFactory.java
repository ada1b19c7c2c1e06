/*
 * Adapts java.util.logging to the Log interface and, when the class is first initialized, may
 * attach a console handler for debugging. The static block acts only if the
 * "de.sytavia.swt.shared" logger does not already log FINE and Utils.isEmpty does not report the
 * singlejar.debug system property as empty. In that case it opens that logger and a new
 * ConsoleHandler to all levels and stops forwarding to parent handlers. getLog maps error, warn,
 * info, debug and trace to SEVERE, WARNING, INFO, FINE and FINEST, converting each message with
 * Objects.toString.
 */
package de.sytavia.swt.shared.logging.jdk;

import de.sytavia.swt.shared.Utils;
import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * java.util.logging:
 * - ALL			=  -2.147.483.648 (Integer.MIN_VALUE)
 * - FINEST			=  300
 * - FINER			=  400
 * - FINE			=  500
 * - CONFIG			=  700
 * - INFO			=  800
 * - WARNING		=  900
 * - SEVERE			=  1000
 * - OFF			=  2.147.483.647 (Integer.MAX_VALUE)
 */
public class JDKLogFactory extends LogFactory {

    /**
     * update console logging for development
     */
    static {
        Logger baseLogger = Logger.getLogger("de.sytavia.swt.shared");
        if (!baseLogger.isLoggable(Level.FINE) && !Utils.isEmpty(System.getProperty("singlejar.debug"))) {
            baseLogger.setLevel(Level.ALL);
            // Without this, records could also reach handlers on the root logger, for example its
            // default console handler, and appear twice.
            baseLogger.setUseParentHandlers(false);
            ConsoleHandler h = new ConsoleHandler();
            h.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    // Each record renders as level, colon, tab, message, then the logger name in
                    // parentheses and a line break, followed by the stack trace if a Throwable is
                    // attached; e.g. a FINE record "loading x" from logger a.b gives
                    // "FINE:\tloading x (a.b)".
                    try (StringWriter sw = new StringWriter(); PrintWriter w = new PrintWriter(sw)) {
                        w.print(record.getLevel());
                        w.print(":\t");
                        // The message is a MessageFormat pattern only when it has parameters; a
                        // message without them is printed as it is.
                        w.print(formatMessage(record));
                        w.print(" (");
                        w.print(record.getLoggerName());
                        w.println(")");
                        Throwable t = record.getThrown();
                        if (t != null) {
                            t.printStackTrace(w);
                        }
                        return sw.toString();
                    } catch (IOException e) {
                        return e.toString();
                    }
                }
            });
            // A ConsoleHandler defaults to INFO, so without this, FINE and finer records would be
            // dropped even though the logger level allows them.
            h.setLevel(Level.ALL);
            baseLogger.addHandler(h);
        }
    }

    @Override
    public Log getLog(String name) {
        // Logger.getLogger returns the same named logger on each call, and loggers below
        // "de.sytavia.swt.shared" inherit the level set in the static block.
        final Logger jdkLogger = Logger.getLogger(name);
        return new Log() {
            @Override
            public boolean isErrorEnabled() {
                return jdkLogger.isLoggable(Level.SEVERE);
            }

            @Override
            public void error(Object message, Throwable t) {
                // Objects.toString turns a null message into the text "null" instead of failing.
                jdkLogger.log(Level.SEVERE, Objects.toString(message), t);
            }

            @Override
            public void error(Object message) {
                jdkLogger.severe(Objects.toString(message));
            }

            @Override
            public boolean isWarnEnabled() {
                return jdkLogger.isLoggable(Level.WARNING);
            }

            @Override
            public void warn(Object message, Throwable t) {
                jdkLogger.log(Level.WARNING, Objects.toString(message), t);
            }

            @Override
            public void warn(Object message) {
                jdkLogger.warning(Objects.toString(message));
            }

            @Override
            public boolean isInfoEnabled() {
                return jdkLogger.isLoggable(Level.INFO);
            }

            @Override
            public void info(Object message, Throwable t) {
                jdkLogger.log(Level.INFO, Objects.toString(message), t);
            }

            @Override
            public void info(Object message) {
                jdkLogger.info(Objects.toString(message));
            }

            @Override
            public boolean isDebugEnabled() {
                return jdkLogger.isLoggable(Level.FINE);
            }

            @Override
            public void debug(Object message, Throwable t) {
                jdkLogger.log(Level.FINE, Objects.toString(message), t);
            }

            @Override
            public void debug(Object message) {
                jdkLogger.fine(Objects.toString(message));
            }

            @Override
            public boolean isTraceEnabled() {
                // Trace is checked and logged at FINEST, so this adapter never produces FINER or
                // CONFIG records.
                return jdkLogger.isLoggable(Level.FINEST);
            }

            @Override
            public void trace(Object message, Throwable t) {
                jdkLogger.log(Level.FINEST, Objects.toString(message), t);
            }

            @Override
            public void trace(Object message) {
                jdkLogger.log(Level.FINEST, Objects.toString(message));
            }
        };
    }
}
