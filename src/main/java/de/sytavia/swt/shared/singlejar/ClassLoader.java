package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.collections.CollectionUtils;
import de.sytavia.swt.shared.io.IOUtils;
import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/** A ClassLoader that takes into account that a realised program may have the structure of a "single jar",
 *  i.e. a container with nested modules. <br>
 *  The following constructors can be used: <br>
 *  - {@link #ClassLoader(Class) new ClassLoader(MyLaunchClass.class)} <br>
 *  - {@link #ClassLoader(Class, NestedContainerFactory)} <br>
 *  - {@link #ClassLoader(URLHandler, java.lang.ClassLoader)} */
public class ClassLoader extends URLClassLoader {

  /** Logger of this class. */
  private static final Log log = LogFactory.get(ClassLoader.class);

  /**
   * Resource path of the module list inside the container; read by code outside this class, so
   * changing it breaks existing containers.
   */
  public static final String MODULE_LIST_RESOURCE = "META-INF/singlejar-modules";

  /**
   * Encoding used for the module list resource.
   */
  public static final Charset MODULE_LIST_ENCODING = StandardCharsets.UTF_8;

  /** System property specifying the main class. */
  public static final String MAIN_CLASS_SYSTEM_PROPERTY = "singlejar.mainclass";

  /** Attribute for the {@link Manifest} of the single jar library specifying the main class. */
  public static final String MAIN_CLASS_ATTRIBUTE = "Single-Jar-Main-Class";

  /** Attribute for the {@link Manifest} of the single jar library
   *  specifying if a compact classloader can be used or not. */
  public static final String COMPACT_CLASSLOADER_ATTRIBUTE = "Single-Jar-Compact-Classloader";

  /**
   * Attribute for the {@link Manifest} of the single jar library
   * specifying the classpath as space separated file names. Paths are supposed to be relative
   * to the directory containing this jar library.
   *
   * @see #MAIN_CLASS_ATTRIBUTE
   */
  public static final String CLASS_PATH_ATTRIBUTE = "Single-Jar-Class-Path";

  /** The provider for {@link URL}s of nested elements. */
  private URLHandler urlHandler;

  /** A blacklist of names (class names or resource paths) that are known to fail.
   *  This is used to avoid expensive I/O operations for those that occur repeatedly. */
  private final Set<String> blackList;

  /** @param urlHandler {@link #urlHandler}
   * @param parent the parent {@link java.lang.ClassLoader}. */
  public ClassLoader(URLHandler urlHandler, java.lang.ClassLoader parent) {
    // Starts with no URLs; modules are added afterwards via addURL, which also keeps the blacklist
    // consistent.
    super(new URL[0], parent);
    this.urlHandler = urlHandler;
    // Synchronized because class and resource lookups can run on several threads at once.
    this.blackList = Collections.synchronizedSet(new HashSet<>());
  }

  /** Constructor that uses the {@link ClassLoader} of the {@link Class reference class}
   *  as parent and a {@link NestedContainerFactory factory} for inner elements of this
   *  single jar library.
   * @param referenceClass the {@link ContainerAccessor#getURL(Class) reference class}.
   * @param nestedContainerFactory the accessor for inner elements.
   * @throws Exception if the class-path cannot be extracted from the container
   *  of the given class. */
  public ClassLoader(Class<?> referenceClass, NestedContainerFactory nestedContainerFactory)
      throws Exception {
    this(new URLHandler(nestedContainerFactory), referenceClass.getClassLoader());
    try (ContainerAccessor containerAccessor = new ClassloadingContainerAccessor(referenceClass)) {
      addNestedElements(containerAccessor);
    }
  }

  /** Constructor that uses the {@link ClassLoader} of the {@link Class reference class} as parent and an
   *  in-memory {@link NestedContainerFactory factory} for inner elements of this single jar library.
   * @param referenceClass the {@link ContainerAccessor#getURL(Class) reference class}.
   * @throws Exception if the class-path cannot be extracted from the container
   *  of the given class. */
  public ClassLoader(Class<?> referenceClass)
      throws Exception {

    this(referenceClass, new Memory());
  }

  /**
   * Clearing the blacklist is required: a name that failed before may be found in the newly added
   * URL.
   */
  @Override
  protected void addURL(URL url) {
    super.addURL(url);
    this.blackList.clear();
  }

  /** {@inheritDoc} Also closes the {@link #urlHandler} and invalidates
   *  this instance (cannot be reopened). */
  @Override
  public void close()
      throws IOException {

    // The URL handler is closed and released even when closing the URLs fails; afterwards
    // urlHandler is null, so this instance cannot be used again.
    try {
      super.close();

    } finally {
      if (this.urlHandler != null) {
        try {
          this.urlHandler.close();

        } finally {
          this.urlHandler = null;
        }
      }
    }
  }

  /**
   * Names that failed once are rejected without I/O until the next addURL clears the blacklist.
   */
  @Override
  protected Class<?> findClass(String name)
      throws ClassNotFoundException {

    if (this.blackList.contains(name)) {
      throw new ClassNotFoundException(name);
    }
    final boolean trace = log.isTraceEnabled();
    final long t = trace ? System.currentTimeMillis() : 0;
    boolean success = false;
    try {
      Class<?> c = super.findClass(name);
      success = (c != null);

      return c;

    } finally {
      // An exception from super.findClass also blacklists the name, because success is still
      // false.
      if (!success) {
        this.blackList.add(name);
      }
      // Cleared on every path so a manifest recorded during this lookup cannot be used by a later,
      // unrelated definePackage on this thread.
      CURRENT_MANIFEST.set(null);
      if (trace) {
        log.trace("findClass(\"" + name + "\"): " + (System.currentTimeMillis() - t) + " ms (class "
            + (success ? "" : "not ") + "found)");
      }
    }
  }

  /**
   * Same blacklist and manifest handling as findClass; a null result is remembered as a failure.
   */
  @Override
  public URL findResource(String name) {

    if (this.blackList.contains(name)) {
      return null;
    }
    final boolean trace = log.isTraceEnabled();
    final long t = trace ? System.currentTimeMillis() : 0;
    boolean success = false;
    try {
      final URL url = super.findResource(name);
      success = (url != null);

      return url;

    } finally {
      if (!success) {
        this.blackList.add(name);
      }
      CURRENT_MANIFEST.set(null);
      if (trace) {
        log.trace("findResource(\"" + name + "\"): " + (System.currentTimeMillis() - t) + " ms (resource "
            + (success ? "" : "not ") + "found)");
      }
    }
  }

  /**
   * Per-thread manifest for the class currently being loaded; definePackage takes it at most once,
   * and the find methods clear it.
   */
  static final ThreadLocal<Manifest> CURRENT_MANIFEST = new ThreadLocal<>();

  /**
   * An empty enumeration counts as a failure and blacklists the name. The enumeration is probed
   * with hasMoreElements before it is returned.
   */
  @Override
  public Enumeration<URL> findResources(String name)
      throws IOException {

    if (this.blackList.contains(name)) {
      return CollectionUtils.emptyEnumeration();
    }
    final boolean trace = log.isTraceEnabled();
    final long t = trace ? System.currentTimeMillis() : 0;
    boolean success = false;
    try {
      final Enumeration<URL> e = super.findResources(name);
      success = (e != null) && e.hasMoreElements();
      return e;

    } finally {
      // Reset before blacklisting so the thread-local is cleared even if the blacklist update
      // throws.
      CURRENT_MANIFEST.set(null);
      if (!success) {
        this.blackList.add(name);
      }
      if (trace) {
        log.trace("findResources(\"" + name + "\"): " + (System.currentTimeMillis() - t) + " ms");
      }
    }
  }

  /**
   * Only a call with all attributes null is replaced by the manifest-based variant, so explicitly
   * given package attributes are kept.
   */
  @Override
  protected Package definePackage(String name, String specTitle, String specVersion, String specVendor,
      String implTitle, String implVersion, String implVendor, URL sealBase)
          throws IllegalArgumentException {

    if ((specTitle == null) && (specVersion == null) && (specVendor == null) && (implTitle == null)
        && (implVersion == null) && (implVendor == null) && (sealBase == null)) {
      final Manifest m = CURRENT_MANIFEST.get();
      if (m != null) {
        // Consumed before use so the same manifest is never applied to a second package.
        CURRENT_MANIFEST.set(null);
        return definePackage(name, m, sealBase);
      }
    }
    return super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
  }

  /** Adds the nested elements to {@link #getURLs()}.
   *  @param containerAccessor to the module list of the current single jar library.
   * @throws IOException if the module-list cannot be read/accessed. */
  protected void addNestedElements(ContainerAccessor containerAccessor)
      throws IOException {

    addNestedElements(containerAccessor, null);
  }

  /** Adds the nested elements to {@link #getURLs()}.
   *  @param containerAccessor to the module list of the current single jar library.
   *  @param missingExternalJars will be modified to no longer contain jars that are found as nested modules. */
  private void addNestedElements(ContainerAccessor containerAccessor, Set<String> missingExternalJars)
      throws IOException {

    // Maps each lower-cased name to its original spelling so a module matches a missing jar
    // regardless of case, and the exact entry can still be removed.
    Map<String, String> missingExternalJarCaseInsensitive = null;
    // we do this to match ignore case...
    if (missingExternalJars != null) {
      missingExternalJarCaseInsensitive = new HashMap<>();
      for (String missingJar : missingExternalJars) {
        missingExternalJarCaseInsensitive.put(missingJar.toLowerCase(), missingJar);
      }
    }
    while (containerAccessor.hasNext()) {
      Module m = containerAccessor.next();
      URL moduleUrl;
      try {
        // An inaccessible module is skipped instead of failing the whole load.
        moduleUrl = containerAccessor.getModuleURL(m);
      } catch (IOException e) {
        // module is not accessible; it is skipped with a trace-log message as a hint for missing libraries
        if (log.isTraceEnabled()) {
          log.trace("ignoring unavailable module \"" + m.name + "\" (" + e + ")");
        }
        continue;
      }
      // Every readable module is added, whether or not it matches a missing external jar.
      addURL(this.urlHandler.newURL(moduleUrl, m));

      final String s;
      if ((missingExternalJarCaseInsensitive != null)
          && ((s = missingExternalJarCaseInsensitive.remove(m.name.toLowerCase())) != null)) {
        missingExternalJars.remove(s);
      }
    }
  }

  /**
   * @param referenceClass reference class (e.g. launch class).<br>
   * @return the {@link ContainerAccessor}-instance to access the {@link ContainerAccessor#next() next} {@link Module}
   *         via
   *         {@link ContainerAccessor#getModuleURL(Module) the URL}.
   * @throws Exception if the container cannot be accessed. */
  protected static ContainerAccessor newContainerAccessor(Class<?> referenceClass)
      throws Exception {

    // The system property forces an accessor; a value other than "jar" or "url", in any case, is
    // rejected.
    final String s;
    if ((s = System.getProperty("singlejar.accessor")) != null && s.length() > 0) {
      switch (s.toLowerCase()) {
        case "jar":
          return new JarContainerAccessor(referenceClass);

        case "url":
          return new ClassloadingContainerAccessor(referenceClass);

        default:
          throw new IllegalArgumentException("invalid value \"" + System.getProperty("singlejar.accessor")
              + "\" of the system-property \"singlejar.accessor\"; expected \"jar\" or \"url\"");
      }
    }
    // Without the property, jar access is tried first and counts as working only if it finds at
    // least one module.
    boolean valid;
    ContainerAccessor a = null;
    try {
      a = new JarContainerAccessor(referenceClass);
      valid = a.hasNext();

    } catch (Exception e) {
      if (log.isTraceEnabled()) {
        log.trace("", e);
      }
      valid = false;
    }
    if (valid) {
      return a;
    }
    if (log.isTraceEnabled()) {
      log.trace("jar-based access to the container of \"" + referenceClass.getName()
          + "\" does not work; falling back to the URL-based accessor ...");
    }
    // The jar accessor tried before is closed on this path.
    IOUtils.closeQuietly(a);
    return new ClassloadingContainerAccessor(referenceClass);
  }

  /**
   * @param referenceClass reference class (e.g. launch class).<br>
   * @return see {@link #getNestedContainers(ContainerAccessor)}.
   * @throws Exception if the class-path cannot be extracted from the container
   *  of the given class. */
  protected URL[] getNestedContainers(Class<?> referenceClass)
      throws Exception {

    try (ContainerAccessor containerAccessor = newContainerAccessor(referenceClass)) {
      return getNestedContainers(containerAccessor);
    }
  }

  /**
   * Adds the nested elements of the given container to this instance.
   *
   * @param containerAccessor to the module list of the current single jar library.
   * @return an empty array.
   * @throws IOException if the module-list cannot be read/accessed. */
  protected URL[] getNestedContainers(ContainerAccessor containerAccessor)
      throws IOException {

    // Modules are added to this loader as a side effect, so the result is always an empty array.
    addNestedElements(containerAccessor, null);
    return new URL[0];
  }

  /**
   * Launches the main-class of the single jar library with its nested modules on the class path.<br>
   * The main-class is taken from:<br>
   * (a) {@link #MAIN_CLASS_SYSTEM_PROPERTY} (prior) or<br>
   * (b) {@link #MAIN_CLASS_ATTRIBUTE} of the manifest.
   *
   * @param args the arguments passed to the main-class.
   * @throws Throwable if anything goes wrong. */
  public static void main(final String[] args)
      throws Throwable {

    // This class serves as the reference, so its own container is the single jar to launch.
    final ContainerAccessor containerAccessor = newContainerAccessor(ClassLoader.class);
    ClassLoader cl = null;
    try {
      final File directory = containerAccessor.getContainingDirectory();
      final String containerDescription = containerAccessor.getContainerDescription();
      String mainClassName;
      final Manifest mf = containerAccessor.getManifest();
      if (mf == null) {
        throw new Exception("the container \"" + containerDescription + "\" has no manifest");
      }
      final Attributes attributes = mf.getMainAttributes();
      if (attributes == null) {
        throw new Exception("the manifest of the container \"" + containerDescription + "\" has no main attributes");
      }
      // The system property takes priority over the manifest attribute.
      mainClassName = System.getProperty(MAIN_CLASS_SYSTEM_PROPERTY);
      if (mainClassName == null) {

        if ((mainClassName = attributes.getValue(MAIN_CLASS_ATTRIBUTE)) == null) {
          throw new Exception("the manifest of the container \"" + containerDescription + "\" has no attribute \""
              + MAIN_CLASS_ATTRIBUTE + "\"");
        }
      }
      String s;
      // A missing or empty manifest attribute defaults to false; the system property
      // "singlejar.compactClassLoader" can still override it.
      if (((s = attributes.getValue(COMPACT_CLASSLOADER_ATTRIBUTE)) == null) || (s.length() == 0)) {
        s = "false";
      }
      final NestedContainerFactory containerFactory = new NestedContainerFactoryParser(ClassLoader.class,
          containerDescription).parse(System.getProperty("singlejar.containerFactory", "tempFile"));

      if (!Boolean.parseBoolean(System.getProperty("singlejar.compactClassLoader", s))) {
        // uses the class loader of this class as parent
        cl = new ClassLoader(new URLHandler(containerFactory), ClassLoader.class.getClassLoader());

      } else {
        // skips the class loader of this class: the JVM class path and the container itself are added directly
        if (!(containerAccessor instanceof JarContainerAccessor)) {
          // The compact mode needs the container file URL, which only JarContainerAccessor provides.
          throw new Exception("a compact classloader can only in conjunction with a JarContainerAccessor be used"
              + " (current container-accessor-type: " + containerAccessor.getClass() + ")");
        }
        // The parent skips this class's own loader, so the JVM class path and the container are
        // added here directly to keep their classes reachable.
        cl = new ClassLoader(new URLHandler(containerFactory), ClassLoader.class.getClassLoader().getParent());
        if ((s = System.getProperty("java.class.path")) != null && s.length() > 0) {
          int n = 0;
          do {
            // Splits on the path separator. When indexOf returns -1, n becomes -1, the last segment
            // runs to the end, and ++n turning 0 ends the loop. For "a:b", the loop yields "a", then
            // "b".
            final File f = new File(s.substring(n, (n = s.indexOf(File.pathSeparatorChar, n)) < 0 ? s.length() : n));
            cl.addURL(f.toURI().toURL());
          } while (++n > 0);
        }
        cl.addURL(((JarContainerAccessor) containerAccessor).getContainerUrl());
      }
      // Extra class path entries from the system property; entries that do not exist are ignored.
      if ((s = System.getProperty("singlejar.classpath")) != null && s.length() > 0) {
        int n = 0;
        do {
          final File f = new File(s.substring(n, (n = s.indexOf(File.pathSeparatorChar, n)) < 0 ? s.length() : n).trim());
          if (f.exists()) {
            cl.addURL(f.toURI().toURL());
          }
        } while (++n > 0);
      }
      Set<String> missingExternalJars = null;
      if (((s = attributes.getValue(CLASS_PATH_ATTRIBUTE)) != null) && (s.length() > 0) && (directory != null)) {
        int n = 0;
        do {
          // Entries are separated by spaces and resolved against the container's directory. For
          // example "lib/x.jar" with directory /opt/app gives /opt/app/lib/x.jar.
          final File lib = new File(directory,
              new URI(s.substring(n, (n = s.indexOf(' ', n)) < 0 ? s.length() : n).trim()).toASCIIString());
          if (lib.exists()) {
            cl.addURL(lib.toURI().toURL());

          } else {
            if (missingExternalJars == null) {
              missingExternalJars = new HashSet<>();
            }
            // Missing jars are recorded only by file name, so they can be matched against the
            // names of nested modules.
            missingExternalJars.add(lib.getName());
          }
        } while (++n > 0);
      }
      // Nested modules come after the external and system-property entries, so those entries win
      // during lookup.
      cl.addNestedElements(containerAccessor, missingExternalJars);
      if (missingExternalJars != null && !missingExternalJars.isEmpty() && directory != null) {
        final StringBuilder msg = new StringBuilder("\nThe following required libraries are missing:");
        for (String lib : missingExternalJars) {
          msg.append("\n\t- ").append(lib);
        }
        msg.append("\nPlease provide this libraries in the directory \"").append(directory).append("\".\n");
        log.error(msg.toString());
        // The process ends once all missing jars are logged; the main class is never loaded. The
        // loader and the container are closed first, as System.exit skips the finally block.
        IOUtils.closeQuietly(cl);
        IOUtils.closeQuietly(containerAccessor);
        System.exit(1);
      }
      if (log.isTraceEnabled()) {
        log.trace("Classpath:");
        for (final URL u : cl.getURLs()) {
          log.trace("\t" + u.toExternalForm());
        }
      }
      // Set before loading the main class so that code run during class initialization sees this
      // loader.
      Thread.currentThread().setContextClassLoader(cl);
      final Class<?> mainClass = Class.forName(mainClassName, true, cl);
      final ClassLoader finalClassLoader = cl;
      // closes the class loader at shutdown, after the main class reports via an optional
      // "singlejarCanShutdown" method that it can be shut down
      Runtime.getRuntime().addShutdownHook(new Thread() {
        {
          // lowest priority
          setPriority(Thread.MIN_PRIORITY);
        }
        @Override
        public void run()
          {
          // The loader is closed when the hook ends, after waiting for the main class to allow it.
          try(ClassLoader dummy = finalClassLoader) {
            Method m = null;
            try {
              m = mainClass.getMethod("singlejarCanShutdown");
            } catch (NoSuchMethodException e) {
              // the method is optional
            }
            if (m != null) {
              int modifiers = m.getModifiers();
              // Only a public static method returning primitive boolean is polled; anything else
              // is ignored.
              if (!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers) || !boolean.class.equals(m.getReturnType())) {
                // ignore this method as the modifiers don't match
                m = null;
              }
            }
            // Polls every 50 ms until the main class returns true; this can hold up JVM exit
            // without limit.
            while ((m != null) && !((Boolean) m.invoke(null))) {
              Thread.sleep(50);
            }
          } catch (InterruptedException e) {
            log.debug(e.toString(), e);
          } catch (Exception e) {
            log.warn(e.toString(), e);
          }
        }
      });
      // Ownership passes to the shutdown hook, so the finally block must not close the loader
      // while main is running.
      cl = null;
      final Method m = mainClass.getDeclaredMethod("main", String[].class);
      try {
        m.invoke(null, (Object) args);
      } catch (final InvocationTargetException e) {
        // The original exception from main is rethrown instead of the reflection wrapper.
        throw e.getTargetException();
      }
    } finally {
      IOUtils.closeQuietly(cl);
      IOUtils.closeQuietly(containerAccessor);
    }
  }
}
