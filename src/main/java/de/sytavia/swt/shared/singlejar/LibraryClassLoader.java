/*
 * Loads classes and resources child-first by default: the local lookup (findClass, findResource,
 * findResources) runs before the parent. Subclasses can override isParentPreferred to ask the
 * parent first, or isParentIgnored to drop the parent fallback. loadClass records the names it is
 * defining locally in loadingClasses, and getPackage consults that set so a package is not taken
 * from the parent meanwhile. Packages defined here are cached, except parent-preferred ones, and
 * merged with the superclass's view.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LibraryClassLoader extends ClassLoader {

    private static final Log log = LogFactory.get(LibraryClassLoader.class);

    public LibraryClassLoader(URLHandler urlHandler, java.lang.ClassLoader parent) {
        super(urlHandler, parent);
    }

    public LibraryClassLoader(Class<?> referenceClass, NestedContainerFactory nestedContainerFactory) throws Exception {
        super(referenceClass, nestedContainerFactory);
    }

    public LibraryClassLoader(Class<?> referenceClass) throws Exception {
        super(referenceClass);
    }

    /**
     * Concurrent set, so getPackage can iterate it while loadClass adds and removes names.
     */
    private final Set<String> loadingClasses = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Order: already-loaded class, then the parent if preferred, then findClass, then the parent
     * unless ignored. Only a locally found class is resolved; the parent's is returned as the
     * parent loaded it.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = findLoadedClass(name);
        if (c == null) {
            java.lang.ClassLoader parent = getParent();
            // The predicates get a class file path, e.g. com.example.Foo becomes
            // com/example/Foo.class, matching the resource names they see elsewhere.
            String resource = name.replace('.', '/') + ".class";
            if (isParentPreferred(resource)) {
                if (log.isTraceEnabled()) log.trace("attempting to load \"" + name + "\" from the parent, as preferred");
                if (parent != null) {
                    try {
                        Class<?> cls = parent.loadClass(name);
                        if (log.isTraceEnabled()) log.trace("\"" + name + "\" found at the parent");
                        return cls;
                    } catch (ClassNotFoundException e) {
                        if (log.isTraceEnabled())
                            log.trace("\"" + name + "\" not available at the parent; falling back to the local classloader");
                    }
                } else if (log.isTraceEnabled()) log.trace("there is no parent");
            }
            // Registered before findClass so a getPackage call made meanwhile treats this class's
            // package as local and returns null.
            loadingClasses.add(name);
            try {
                try {
                    // A miss here is swallowed so the parent fallback below still runs.
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Continue ...
                }
                if (c != null) {
                    if (resolve) resolveClass(c);
                    return c;
                }
            } finally {
                // Removed even when findClass throws, so a stale name cannot keep blocking package
                // lookups.
                loadingClasses.remove(name);
            }
            // For a preferred name the parent is asked a second time here; its
            // ClassNotFoundException propagates.
            if (parent != null) {
                if (!isParentIgnored(resource)) return parent.loadClass(name);
            }
            throw new ClassNotFoundException(name);
        } else return c;
    }

    /**
     * Hook, default false: when true, a local miss is not retried at the parent.
     */
    protected boolean isParentIgnored(String resource) {
        return false;
    }

    /**
     * Hook, default false: when true, the parent is tried first. It receives class file paths,
     * resource names or dotted package names depending on the caller.
     */
    protected boolean isParentPreferred(String resource) {
        return false;
    }

    @Override
    public URL getResource(String name) {
        java.lang.ClassLoader parent = getParent();
        boolean preferred = isParentPreferred(name);
        if (preferred) {
            if (log.isTraceEnabled()) log.trace("attempting to load \"" + name + "\" from the parent, as preferred");
            if (parent == null) {
                if (log.isTraceEnabled()) log.trace("there is no parent");
            } else {
                URL u = parent.getResource(name);
                if (u != null) {
                    if (log.isTraceEnabled()) log.trace("\"" + name + "\" found at the parent");
                    return u;
                } else if (log.isTraceEnabled())
                    log.trace("\"" + name + "\" not available at the parent; falling back to the local classloader");
            }
        }
        URL u = findResource(name);
        // Falls back to the parent only after a local miss, when the name was not preferred (the
        // parent was already asked) and is not ignored.
        return u != null || parent == null || preferred || isParentIgnored(name) ? u : parent.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        java.lang.ClassLoader parent = getParent();
        if (isParentPreferred(name) && parent != null) {
            // Like getResource, this skips a missing parent.
            InputStream in = parent.getResourceAsStream(name);
            if (in != null) return in;
        }
        // Non-preferred names go through getResource: local first, then the parent unless ignored.
        return super.getResourceAsStream(name);
    }

    /**
     * Concatenates enumerations in argument order, skipping null and empty ones, and buffers one
     * element ahead.
     */
    private static class CompoundEnumeration<T> implements Enumeration<T> {

        private final Enumeration<T>[] enumerations;
        private int index;
        private T next;
        private boolean hasNext;

        @SafeVarargs
        CompoundEnumeration(Enumeration<T>... enumerations) {
            this.enumerations = enumerations;
            next();
        }

        /**
         * Skips null or exhausted enumerations; hasNext stays false once all are used up or the
         * array is null.
         */
        private void next() {
            hasNext = false;
            if (enumerations == null) return;
            while (index < enumerations.length) {
                Enumeration<T> e = enumerations[index];
                if (e == null || !e.hasMoreElements()) index++;
                else {
                    next = e.nextElement();
                    hasNext = true;
                    break;
                }
            }
        }

        @Override
        public boolean hasMoreElements() {
            return hasNext;
        }

        @Override
        public T nextElement() {
            if (!hasNext) throw new NoSuchElementException();
            // The buffered element is saved before next() overwrites it.
            T t = this.next;
            next();
            return t;
        }
    }

    /**
     * Preferred names list parent URLs first, others list local ones first, ignored names only
     * local ones. Unlike getResource, a name present in both places is returned from both.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (isParentPreferred(name)) {
            java.lang.ClassLoader parent = getParent();
            return new CompoundEnumeration<>(parent == null ? null : parent.getResources(name),
                findResources(name));
        }
        if (isParentIgnored(name)) return findResources(name);
        java.lang.ClassLoader parent = getParent();
        return new CompoundEnumeration<>(findResources(name), parent == null ? null : parent.getResources(name));
    }


    /**
     * Not parent-preferred packages, by name; preferred ones are left to the superclass lookup.
     */
    private final Map<String, Package> packages = new ConcurrentHashMap<>();

    @Override
    protected Package definePackage(String name, String specTitle, String specVersion, String specVendor,
        String implTitle, String implVersion, String implVendor, URL sealBase) throws IllegalArgumentException {
        Package p = super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor,
            sealBase);
        if (!isParentPreferred(p.getName())) packages.put(p.getName(), p);
        return p;
    }

    @Override
    protected Package getPackage(String name) {
        Package parentPackage;
        if (isParentPreferred(name)) {
            if ((parentPackage = super.getPackage(name)) != null) return parentPackage;
        }
        Package cached;
        if ((cached = packages.get(name)) != null) return cached;
        if (!loadingClasses.isEmpty()) {
            // Hides the package while a class directly in it is being defined: name a.b matches
            // a.b.C (last dot at index 3, the name's length) but not a.bc.D or a.b.c.D.
            for (String className : loadingClasses) if (className.startsWith(name) && className.lastIndexOf('.') == name.length()) return null;
        }
        return isParentIgnored(name) ? null : super.getPackage(name);
    }

    @Override
    protected Package[] getPackages() {
        // Local entries are added last, so they replace superclass packages of the same name.
        Map<String, Package> packages = new HashMap<String, Package>();
        for (Package p : super.getPackages()) packages.put(p.getName(), p);
        packages.putAll(this.packages);
        return packages.values().toArray(new Package[0]);
    }

}
