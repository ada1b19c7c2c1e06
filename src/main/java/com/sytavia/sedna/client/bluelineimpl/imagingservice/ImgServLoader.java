package com.sytavia.sedna.client.bluelineimpl.imagingservice;

import de.sytavia.swt.shared.singlejar.ClassloadingContainerAccessor;
import de.sytavia.swt.shared.singlejar.ContainerAccessor;
import de.sytavia.swt.shared.singlejar.LibraryClassLoader;
import de.sytavia.swt.shared.singlejar.NestedContainerFactoryParser;
import de.sytavia.swt.shared.singlejar.URLHandler;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class-loader for the stubs of the Imaging Service of Blueline.
 */
public class ImgServLoader extends LibraryClassLoader
{
  /**
   * The common logger.
   */
  private static final Log log = LogFactory.getLog("com.sytavia.sedna.blueline.imagingserviceloader");

  /**
   * The common prefix of the system-properties of the Imaging Service.
   */
  private static final String SYSTEM_PROPERTY_PREFIX = "com.sytavia.sedna.client.bluelimeimpl.imagingservice.";
  /**
   * The common prefix of the system-properties of this class-loader.
   */
  private static final String LOADER_SYSTEM_PROPERTY_PREFIX = SYSTEM_PROPERTY_PREFIX + "loader.";
  /**
   * The common prefix of the system-properties defining additional libraries.
   */
  private static final String ADDITIONAL_LIBRARIES = SYSTEM_PROPERTY_PREFIX + "libraries.";
  /**
   * Additional libraries, separated by {@link File#pathSeparatorChar}. This property works with {@link
   * #APPENDED_ADDITIONAL_LIBRARIES} together. These libraries will be added before the neighbour libraries and the
   * nested libraries.
   * In effect, the value of this constant is used as a system property of it's own.
   */
  public static final String PREPENDED_ADDITIONAL_LIBRARIES = ADDITIONAL_LIBRARIES + "before";
  /**
   * Additional libraries, separated by {@link File#pathSeparatorChar}. This property works with {@link
   * #PREPENDED_ADDITIONAL_LIBRARIES} together. These libraries will be added after the neighbour libraries and the
   * nested libraries.
   * In effect, the value of this constant is used as a system property of it's own.
   */
  public static final String APPENDED_ADDITIONAL_LIBRARIES = ADDITIONAL_LIBRARIES + "after";

  /**
   * Creates a new {@link ImgServLoader}-instance.
   */
  public ImgServLoader() throws Exception
  {
    // The nested containers of "imagingservice-nodep" are parsed with a store chosen by the
    // nestedContainerStore loader property, which defaults to "memory". The loader that loaded
    // this class is the parent.
    super(new URLHandler(new NestedContainerFactoryParser(ImgServLoader.class, "imagingservice-nodep")
    {
      @Override
      protected File getTempDir()
      {
        // When the tempDir property is unset this returns null, so the choice of directory is left
        // to the parser.
        String s = System.getProperty(LOADER_SYSTEM_PROPERTY_PREFIX + "tempDir");
        return s == null? null : new File(s);
      }
    }.parse(System.getProperty(LOADER_SYSTEM_PROPERTY_PREFIX + "nestedContainerStore", "memory"))),
          ImgServLoader.class.getClassLoader());
    // The accessor is try-with-resources, so it is closed when construction ends, whether it
    // succeeds or throws.
    try (ContainerAccessor containerAccessor = new ClassloadingContainerAccessor(ImgServLoader.class)) {
      // The steps run in the order the constants document: prepended libraries first, then
      // neighbour and nested libraries, then appended libraries. Keep this order when adding
      // steps.
      addLibraries(PREPENDED_ADDITIONAL_LIBRARIES);
  
      {//adding neighbour-libraries
        File dir = containerAccessor.getContainingDirectory();
        // The directory is null when the container is not a plain file, for example a nested
        // archive. In that case neighbour discovery is skipped rather than failing.
        if(dir == null) {
          if(log.isDebugEnabled())
            log.debug("the container \"" + containerAccessor.getContainerDescription()
                      + "\" is no file; skipping discovering neighbour-libraries");
        }
        else {
          // Only files ending in ".ijar" are picked up. listFiles returns null on an I/O error or
          // when the path is not a directory, which is handled below.
          File files[] = dir.listFiles((dir1, name) -> name.endsWith(".ijar"));
          if(files == null)
            log.warn("failed to list the files of \"" + dir.getAbsolutePath()
                     + "\"; neighbour-libraries cannot be discovered");
          else {
            for(File f : files) {
              if(log.isDebugEnabled())
                log.debug("adding \"" + f.getAbsolutePath() + "\" to the classpath");
              addURL(f.toURI().toURL());
            }
          }
        }
      }//adding neighbour-libraries
  
      // Nested elements are added between the neighbour libraries and the appended libraries.
      addNestedElements(containerAccessor);
  
      addLibraries(APPENDED_ADDITIONAL_LIBRARIES);
    }
  }

  /**
   * Splits the value of the given system property at File.pathSeparatorChar and adds each
   * non-empty entry as a URL. An unset property adds nothing.
   */
  private void addLibraries(String systemPropertyName) throws Exception
  {
    String s = System.getProperty(systemPropertyName);
    if(s == null)
      return;
    // Worked example on a platform using ':': for "a:b", the first pass takes "a" and leaves p=1;
    // the loop condition moves p to 2. indexOf then returns -1, so the substring runs to the end
    // and yields "b". The condition moves p to 0, and 0 > 0 is false, so the loop ends. For ":a",
    // the first pass leaves p=0 with an empty segment; the condition moves p to 1 and "a" follows.
    int p = 0;
    do {
      String path = s.substring(p, (p = s.indexOf(File.pathSeparatorChar, p)) < 0? s.length() : p);
      // Empty segments, such as "a::b" or a trailing separator, are skipped.
      if(path.length() > 0) {
        File f = new File(path);
        if(log.isDebugEnabled())
          log.debug("adding \"" + f.getAbsolutePath() + "\" to the classpath");
        addURL(f.toURI().toURL());
      }
    } while(++p > 0);
  }

  /**
   * Returns {@code true} if and only if {@code s} is either {@code null} or of zero length.
   * @param s The string to test.
   * @return {@code true} if and only if {@code s} is either {@code null} or of zero length.
   */
  private static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  /**
   * Concatenates the specified values to a common regular-expression.
   */
  private static String concatRegexps(String... regexps) {
    // Null or empty parts are dropped, and each remaining part is wrapped in its own group. For
    // example, ("x", null, "y") gives "(x)|(y)". If every part is empty the result is "", which
    // matches only the empty resource name.
    StringBuilder sb = new StringBuilder();
    for(String s : regexps)
      if(!isEmpty(s)) {
        if(sb.length() > 0)
          sb.append('|');
        sb.append('(').append(s).append(')');
      }
    return sb.toString();
  }

  /**
   * A loading rule matches a resource either by a regular expression built from three system
   * properties or by the superclass's own decision. Results are cached per resource name.
   */
  abstract static class Rule
  {
    final Pattern pattern;
    final Map<String, Boolean> cache;
    final String name;
    
    Rule(String name, String patternSystemProperty, String defaultValue)
    {
      super();
      this.name = name;
      // The pattern combines the ".prepend" property, then the main property (or the default when
      // unset), then the ".append" property. This lets users extend the default without restating
      // it.
      pattern = Pattern.compile(concatRegexps(System.getProperty(patternSystemProperty + ".prepend"),
          System.getProperty(patternSystemProperty, defaultValue),
          System.getProperty(patternSystemProperty + ".append")));
      cache = new ConcurrentHashMap<>();
      if(log.isDebugEnabled())
        log.debug("Definition of the loading-rule \"" + name + "\": " + pattern.pattern());
    }

    abstract boolean superMatches(String resource);

    boolean matches(String resource)
    {
      // The superclass's decision is consulted only when the pattern fails. Each result is stored
      // permanently, so a later change in the superclass's answer for the same name is not seen.
      // The cache is never trimmed.
      Boolean r = cache.computeIfAbsent(resource, s -> pattern.matcher(s).matches() || superMatches(resource));
      if(log.isDebugEnabled())
        log.debug('"' + resource + "\" " + (r? "matches" : "doesn't match") + " the loading-rule \"" + name + '"');
      return r;
    }
    
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * By default, commons-logging, its LogFactory service file and javax.xml.stream are taken from
   * the parent first. The parent therefore shares these types with the caller.
   */
  private Rule preferParent = new Rule("prefer parent",
      LOADER_SYSTEM_PROPERTY_PREFIX + "preferParent",
      "(org[/.]apache[/.]commons[/.]logging[/.].*)"
      + "|(META-INF/services/org\\.apache\\.commons\\.logging\\.LogFactory)"
      + "|(javax[/.]xml[/.]stream[/.].*)")
  {
    @Override
    boolean superMatches(String resource)
    {
      return ImgServLoader.super.isParentPreferred(resource);
    }
  };

  @Override
  protected boolean isParentPreferred(String resource)
  {
    return preferParent.matches(resource);
  }

  /**
   * By default, Spring, CXF, slf4j and everything under META-INF are not looked up in the parent.
   */
  private Rule ignoreParent = new Rule("ignore parent",
      LOADER_SYSTEM_PROPERTY_PREFIX + "ignoreParent",
      "(org[/.]springframework[/.].*)"
      + "|(org[/.]apache[/.]cxf[/.].*)"
      + "|(META-INF/.*)"
      + "|org[/.]slf4j[/.].*")
  {
    @Override
    boolean superMatches(String resource)
    {
      return ImgServLoader.super.isParentIgnored(resource);
    }
  };
  
  @Override
  protected boolean isParentIgnored(String resource)
  {
    return ignoreParent.matches(resource);
  }
  
  @Override
  public void close() throws IOException
  {
    // The finally block runs the cleanup even if super.close throws. Clearing the ResourceBundle
    // and Introspector caches and dropping the rules removes references to this loader.
    try {
      super.close();
    } finally {
      ResourceBundle.clearCache(this);
      Introspector.flushCaches();
      preferParent = null;
      ignoreParent = null;
    }
  }
}
