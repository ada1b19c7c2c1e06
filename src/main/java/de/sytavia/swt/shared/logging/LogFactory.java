/*
 * Chooses the logging backend once and hands out Log instances through the static get methods.
 * getInstance tries Commons Logging first, probing it with one getLog call, and falls back to
 * java.util.logging when that throws an Exception or a LinkageError.
 */
package de.sytavia.swt.shared.logging;

import de.sytavia.swt.shared.logging.jcl.JCLLogFactory;
import de.sytavia.swt.shared.logging.jdk.JDKLogFactory;

public abstract class LogFactory{

    private static volatile LogFactory instance;

    public abstract Log getLog(String name);

    public static Log get(String name) {
        return getInstance().getLog(name);
    }

    public static Log get(Class<?> clazz) {
        return getInstance().getLog(clazz.getName());
    }

    private static LogFactory getInstance() {
        if (instance != null) {
            return instance;
        }
        try {
            LogFactory f = new JCLLogFactory();
            f.getLog("test");
            instance = f;
        } catch (Exception | LinkageError e) {
            instance = new JDKLogFactory();
        }
        return instance;
    }
}
