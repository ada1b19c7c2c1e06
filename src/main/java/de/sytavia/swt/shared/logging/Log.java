/*
 * A logging facade with five levels, error down to trace, each offering an enabled check plus
 * message logging with or without a Throwable; LogFactory hands out the implementations.
 */
package de.sytavia.swt.shared.logging;

public interface Log {
        boolean isErrorEnabled();

        void error(Object message, Throwable t);

        void error(Object message);

        boolean isWarnEnabled();

        void warn(Object message, Throwable t);

        void warn(Object message);

        boolean isInfoEnabled();

        void info(Object message, Throwable t);

        void info(Object message);

        boolean isDebugEnabled();

        void debug(Object message, Throwable t);

        void debug(Object message);

        boolean isTraceEnabled();

        void trace(Object message, Throwable t);

        void trace(Object message);
    }
