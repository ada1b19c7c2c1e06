package com.sytavia.sedna.client.bluelineimpl.imagingservice;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.imagingservice.FindDirection;
import com.sytavia.blueline.imagingservice.HighlightNavigationMode;
import com.sytavia.blueline.imagingservice.IFindDescription;
import com.sytavia.blueline.imagingservice.IFindPosition;
import com.sytavia.blueline.imagingservice.IFindRenderProperties;
import com.sytavia.blueline.imagingservice.IFindResult;
import com.sytavia.blueline.imagingservice.IHighlightNavigator;
import com.sytavia.blueline.imagingservice.IHighlightPosition;
import com.sytavia.blueline.imagingservice.IHighlightRenderProperties;
import com.sytavia.blueline.imagingservice.IImagingServiceConnector;
import com.sytavia.blueline.imagingservice.IImagingServiceSettings;
import com.sytavia.blueline.imagingservice.IPenaltyColor;
import com.sytavia.blueline.imagingservice.IRenderProperties;
import com.sytavia.blueline.imagingservice.TargetFormat;
import com.sytavia.blueline.metaDataComponents.IColor;
import com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceKeepAliveThread;

import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is only a facade of the implementation of the Imaging Service of Blueline.
 */
public abstract class ServImg implements IImagingServiceConnector
{
  /**
   * Written only in the static initializer. It stays null when initialization happens from a
   * shutdown phase, and Class.forName with a null loader uses the bootstrap loader.
   */
  private static volatile ClassLoader classLoader;
  
  private static final Log log = LogFactory.getLog(ServImg.class);
  
  /**
   * This map caches TAF nodes by normalized URL key. It is only accessed inside the synchronized
   * getTAFNode, because HashMap is not thread-safe.
   */
  private static final Map<String, Object> TAF_NODES = new HashMap<String, Object>();
  
  static {
    // In the trace, frame 0 is getStackTrace and frame 1 is this initializer. Frame 2 is the
    // method whose access triggered class initialization, so the loader is not built when that
    // method is named "shutdownApiContext".
    if(!"shutdownApiContext".equals(Thread.currentThread().getStackTrace()[2].getMethodName())) {//do not load in a shutdown-phase
      // The check is case-insensitive and defaults to "on". Any other value skips the dedicated
      // loader and uses the thread's context loader.
      if(System.getProperty("com.sytavia.sedna.client.bluelimeimpl.imagingservice.loader", "on")
         .equalsIgnoreCase("on")) {
        try {
          classLoader = new ImgServLoader();
        } catch(Exception e) {
          log.fatal("Failed to initialize Doxis4 ImagingService stubs", e);
          classLoader = Thread.currentThread().getContextClassLoader();
        }
      } else
        classLoader = Thread.currentThread().getContextClassLoader();
    }
  }
  
  /**
   * No instances exist; the class only offers static factory methods.
   */
  private ServImg() {
    super();
  }
  
  /**
   * Returns a new imaging service connector.
   * @param session The session.
   * @param documentPart The document part.
   * @return The imaging service connector instance.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceConnector#ImagingServiceConnector(ISession, IDocumentPart)
   */
  public static IImagingServiceConnector getImagingServiceConnectorInstance(ISession session,
                                                                            IDocumentPart documentPart)
  {
    try {
      // The implementation class is loaded by name through the chosen loader. The cast to the
      // interface succeeds only if the loader resolves that interface to the same class the caller
      // sees.
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceConnector", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { ISession.class, IDocumentPart.class });
      return (IImagingServiceConnector)cons.newInstance(new Object[] { session, documentPart });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize Doxis4 ImagingService stubs", e);
      // A constructor's exception arrives wrapped in InvocationTargetException. The first
      // BlueLineException anywhere in the cause chain is rethrown unchanged, and anything else
      // becomes a RuntimeException.
      for(Throwable e1 = e; e1 != null; e1 = e1.getCause())
        if(e1 instanceof BlueLineException)
          throw (BlueLineException)e1;
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns a new imaging service connector.
   * @param renderService The render service wrapper.
   * @param session The session.
   * @param file The file.
   * @return The imaging service connector instance.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceConnector#ImagingServiceConnector(IInternalRenderServiceWrapper,
   *      ISession, File)
   */
  public static IImagingServiceConnector getImagingServiceConnectorInstance(IInternalRenderServiceWrapper renderService,
                                                                            ISession session,
                                                                            File file)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceConnector", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[]
      { IInternalRenderServiceWrapper.class, ISession.class, File.class });
      return (IImagingServiceConnector)cons.newInstance(new Object[] { renderService, session, file });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize Doxis4 ImagingService stubs", e);
      // This unwraps the cause chain the same way as the session/document-part overload.
      for(Throwable e1 = e; e1 != null; e1 = e1.getCause())
        if(e1 instanceof BlueLineException)
          throw (BlueLineException)e1;
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns new render properties.
   * @param dpi The resolution.
   * @param width The page width.
   * @param height The page height.
   * @param targetFormatList The target formats.
   * @return The render properties.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.RenderProperties#RenderProperties(long, long, long, List)
   */
  public static IRenderProperties getRenderPropertiesInstance(long dpi,
                                                              long width,
                                                              long height,
                                                              List<TargetFormat> targetFormatList)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.RenderProperties", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { long.class, long.class, long.class, List.class });
      // Primitive arguments are boxed here, and newInstance unboxes them for the constructor
      // declared with long.class.
      return (IRenderProperties)cons.newInstance(new Object[] { dpi, width, height,
      targetFormatList });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IRenderProperties", e);
      // Unlike the connector factories, all other factories wrap every failure in a new
      // BlueLineException without looking at the cause chain.
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns new highlight render properties.
   * @param drawFocussedHighlights Whether to draw focussed highlights.
   * @param drawHighlights Whether to draw highlights.
   * @return The highlight render properties.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.HighlightRenderProperties#HighlightRenderProperties(boolean,
   *      boolean)
   */
  public static IHighlightRenderProperties getHighlightRenderPropertiesInstance(boolean drawFocussedHighlights,
                                                                                boolean drawHighlights)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.HighlightRenderProperties",
          true, classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { boolean.class, boolean.class });
      return (IHighlightRenderProperties)cons.newInstance(new Object[] { drawFocussedHighlights, drawHighlights });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IHighlightRenderProperties", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns new find-render properties.
   * @param result The find result.
   * @param focusColor The color of the focused hit.
   * @param hitColor The color of the other hits.
   * @return The find-render properties.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindRenderProperties#BlFindRenderProperties(IFindResult,
   *      IColor, IColor)
   */
  public static IFindRenderProperties getFindRenderPropertiesInstance(IFindResult result,
                                                                      IColor focusColor,
                                                                      IColor hitColor)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindRenderProperties", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { IFindResult.class, IColor.class, IColor.class });
      return (IFindRenderProperties)cons.newInstance(new Object[] { result, focusColor,
      hitColor });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IFindRenderProperties", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new find-position.
   * @param pageIndex The index of the page.
   * @param offsetOnPage The offset on the page.
   * @return The find-position.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindPosition#BlFindPosition(int, int)
   */
  public static IFindPosition getFindPositionInstance(int pageIndex, int offsetOnPage)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindPosition", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { int.class, int.class });
      return (IFindPosition)cons.newInstance(new Object[] { pageIndex, offsetOnPage });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IFindPosition", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new penalty-color.
   * @param color The color.
   * @param penalty The penalty.
   * @return The penalty-color-instance.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlPenaltyColor#BlPenaltyColor(IColor, float)
   */
  public static IPenaltyColor getPenaltyColorInstance(IColor color, float penalty)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlPenaltyColor", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { IColor.class, float.class });
      return (IPenaltyColor)cons.newInstance(new Object[] { color, penalty });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IPenaltyColor", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns an instance of {@link IFindDescription}.
   * @param direction The direction to find.
   * @param findPosition The position to start finding.
   * @param matchWholeWord Whether to find whole words only.
   * @param matchCase Whether to find exactly matching case.
   * @param text The text to search.
   * @return The instance of {@link IFindDescription}.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindDescription#BlFindDescription(FindDirection,
   *      IFindPosition, boolean, boolean, String)
   */
  public static IFindDescription getFindDescriptionInstance(FindDirection direction,
                                                            IFindPosition findPosition,
                                                            boolean matchWholeWord,
                                                            boolean matchCase,
                                                            String text)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlFindDescription", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[]
      { FindDirection.class, IFindPosition.class, boolean.class, boolean.class, String.class });
      return (IFindDescription)cons.newInstance(new Object[] { direction, findPosition, matchWholeWord, matchCase,
      text });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IFindDescription", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new highlight navigator.
   * @param highlightID The ID of the highlight state.
   * @param mode The navigation mode.
   * @param position The current position.
   * @return The higlightNavigator.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlHighlightNavigator#BlHighlightNavigator(String, HighlightNavigationMode, IHighlightPosition)
   */
  public static IHighlightNavigator getHighlightNavigatorInstance(String highlightID,
                                                                  HighlightNavigationMode mode,
                                                                  IHighlightPosition position)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlHighlightNavigator", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { String.class, HighlightNavigationMode.class,
      IHighlightPosition.class });
      return (IHighlightNavigator)cons.newInstance(new Object[] { highlightID, mode, position });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IHighlightNavigator", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new highlight position.
   * @param pageIndex The index of the page.
   * @param indexOnPage The index on the page.
   * @return The highlightPosition.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlHighlightPosition#BlHighlightPosition(long, long)
   */
  public static IHighlightPosition getHighlightPositionInstance(long pageIndex, long indexOnPage)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.BlHighlightPosition", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { long.class, long.class });
      return (IHighlightPosition)cons.newInstance(new Object[] { pageIndex, indexOnPage });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IHighlightPosition", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new instance of the render-service-wrapper.
   * @param imagingServiceURL The URL of the imaging service.
   * @param serverKey The server key.
   * @return The render service wrapper.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.RenderServiceWrapperImpl#RenderServiceWrapperImpl(String,
   *      String)
   */
  public static IInternalRenderServiceWrapper getRenderServiceWrapperInstance(String imagingServiceURL, String serverKey)
  {
    try {
      // The context loader is switched to the imaging loader while the class is loaded and
      // constructed, so code that consults the context loader during construction sees the imaging
      // loader. The inner finally restores the previous context loader after the lookup and construction.
      ClassLoader localClassLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(classLoader);
      try {
        Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.RenderServiceWrapperImpl",
            true, classLoader);
        Constructor<?> cons = cl.getConstructor(new Class[] { String.class, String.class });
        return (IInternalRenderServiceWrapper)cons.newInstance(new Object[] { imagingServiceURL, serverKey });
      } finally {
        Thread.currentThread().setContextClassLoader(localClassLoader);
      }
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize RenderServiceWrapper", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Returns a new instance of the TAF render-service-wrapper.
   * @param nodes The nodes to communicate over TAF with the imaging-service.
   * @param serverKey The server key.
   * @return The new instance of the render-service-wrapper.
   * 
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.TAFRenderServiceWrapper#TAFRenderServiceWrapper(List,
   *      String)
   */
  public static IInternalRenderServiceWrapper getTAFRenderServiceWrapperInstance(List<Object> nodes,
                                                                                 String serverKey)
  {
    try {
      ClassLoader localClassLoader = Thread.currentThread().getContextClassLoader();
      // The context loader is switched in the same way as in getRenderServiceWrapperInstance.
      Thread.currentThread().setContextClassLoader(classLoader);
      try {
        Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.TAFRenderServiceWrapper", true,
            classLoader);
        Constructor<?> cons = cl.getConstructor(new Class[] { List.class, String.class });
        return (IInternalRenderServiceWrapper)cons.newInstance(new Object[] { nodes, serverKey });
      } finally {
        Thread.currentThread().setContextClassLoader(localClassLoader);
      }
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize RenderServiceWrapper", e);
      throw new BlueLineException(e);
    }
  }

  /**
   * Returns new imaging service settings.
   * @param renderServiceWrapper The render service wrapper.
   * @param sessionID The session-ID.
   * @return The instance.
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceSettings#ImagingServiceSettings(IInternalRenderServiceWrapper,
   *      String)
   */
  public static IImagingServiceSettings getImagingServiceSettingsInstance(IInternalRenderServiceWrapper renderServiceWrapper,
                                                                          String sessionID)
  {
    try {
      Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceSettings", true,
          classLoader);
      Constructor<?> cons = cl.getConstructor(new Class[] { IInternalRenderServiceWrapper.class, String.class });
      return (IImagingServiceSettings)cons.newInstance(new Object[] { renderServiceWrapper, sessionID });
    } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      log.error("Failed to initialize IImagiongServiceSettings", e);
      throw new BlueLineException(e);
    }
  }
  
  /**
   * Causes the {@link com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.ImagingServiceKeepAliveThread} to stop.
   */
  public static void finishImagingServiceKeepAliveThread()
  {
    // The call is delegated directly, without going through the imaging loader.
    ImagingServiceKeepAliveThread.finish();
  }
  
  private static String createURLKey(String url)
  {
    String key = url;
    if(key == null)
      return null;
    key = key.trim();
    if(key.length() == 0)
      return null;
    key = key.toLowerCase(Locale.GERMANY);
    if(!key.endsWith("/"))
      key += "/";
    return key;
  }

  /**
   * Returns the cached TAF node of the given URL, creating it on first use.
   * @see com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.TAFNode#TAFNode(URL)
   */
  public static synchronized Object getTAFNode(String url) throws MalformedURLException
  {
    String key = createURLKey(url);
    // A null or blank URL yields null rather than a node.
    if(key == null)
      return null;
    Object node = TAF_NODES.get(key);
    if(node == null) {
      try {
        Class<?> cl = Class.forName("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.TAFNode", true, classLoader);
        Constructor<?> cons = cl.getConstructor(new Class[] { URL.class });
        // The node is built from the original URL string, not the normalized key. A
        // MalformedURLException propagates to the caller and nothing is cached.
        node = cons.newInstance(new Object[] { new URL(url) });
      } catch(ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
              | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        log.error("Failed to initialize IImagiongServiceSettings", e);
        throw new BlueLineException(e);
      }
      // The node is stored only after construction succeeded, so a failed attempt is retried on
      // the next call.
      TAF_NODES.put(key, node);
    }
    return node;
  }
}
