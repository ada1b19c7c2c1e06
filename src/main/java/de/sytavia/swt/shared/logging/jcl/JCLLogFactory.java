/*
 * Adapts Apache Commons Logging to the Log interface: getLog looks up a Commons Logging logger by
 * name and returns an anonymous Log whose every method forwards unchanged to the same-named method
 * of that logger.
 */
package de.sytavia.swt.shared.logging.jcl;

import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

public class JCLLogFactory extends LogFactory {

    @Override
    public Log getLog(String name) {
        // When Commons Logging is missing from the classpath this lookup fails with a LinkageError
        // such as NoClassDefFoundError, which is what the probe call in LogFactory catches to
        // switch to java.util.logging.
        final org.apache.commons.logging.Log jclLog = org.apache.commons.logging.LogFactory.getLog(name);
        // A new wrapper is built on each call, even for the same name; it holds nothing but the
        // looked-up logger.
        return new Log() {
            @Override
            public boolean isErrorEnabled() {
                return jclLog.isErrorEnabled();
            }

            @Override
            public void error(Object message, Throwable t) {
                jclLog.error(message, t);
            }

            @Override
            public void error(Object message) {
                jclLog.error(message);
            }

            @Override
            public boolean isWarnEnabled() {
                return jclLog.isWarnEnabled();
            }

            @Override
            public void warn(Object message, Throwable t) {
                jclLog.warn(message, t);
            }

            @Override
            public void warn(Object message) {
                jclLog.warn(message);
            }

            @Override
            public boolean isInfoEnabled() {
                return jclLog.isInfoEnabled();
            }

            @Override
            public void info(Object message, Throwable t) {
                jclLog.info(message, t);
            }

            @Override
            public void info(Object message) {
                jclLog.info(message);
            }

            @Override
            public boolean isDebugEnabled() {
                return jclLog.isDebugEnabled();
            }

            @Override
            public void debug(Object message, Throwable t) {
                jclLog.debug(message, t);
            }

            @Override
            public void debug(Object message) {
                jclLog.debug(message);
            }

            // Commons Logging has a trace level of its own, so trace maps one to one here with no
            // level translation.
            @Override
            public boolean isTraceEnabled() {
                return jclLog.isTraceEnabled();
            }

            @Override
            public void trace(Object message, Throwable t) {
                jclLog.trace(message, t);
            }

            @Override
            public void trace(Object message) {
                jclLog.trace(message);
            }
        };
    }
}
