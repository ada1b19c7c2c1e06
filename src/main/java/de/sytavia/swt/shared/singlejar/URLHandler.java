/*
 * Implements the singlejar URL scheme. newURL creates a nested container through the factory,
 * registers it under a key taken from the encoded outer URL, and returns a URL ending in "!/".
 * openConnection splits a URL at its last "!/" and asks the registered container to open the entry
 * path. Preloadable containers are loaded on a lazily created daemon pool. A static map collects
 * the containers of every handler per key for anyContainer; close unregisters and closes this
 * handler's containers and stops the pool.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * URLHandler for the singlejar-protocol
 *
 */
public class URLHandler extends URLStreamHandler implements Closeable {
	private static final Log log = LogFactory.get(URLHandler.class);
	
	
	/** registered containers by their url-container (excluding the trailing {@link URLHandler#SEPARATOR}) */
	private static final Map<String, Set<NestedContainer>> ALL_CONTAINERS = new ConcurrentHashMap<String, Set<NestedContainer>>();
	
	/** The protocol for single-jar */
	public static final String PROTOCOL = "singlejar";
	
	/** Separates the container's url from the path of the entry in the nested container */
	static final String SEPARATOR = "!/";
	
	/**
	 * Maps the keys (the encoded container-URLs) to the nested-containers created by this URLHandler.
	 */
	private Map<String, NestedContainer> containers = new HashMap<String, NestedContainer>();
	/** The configuration how the nested containers handled */
	private NestedContainerFactory nestedContainerFactory;
	
	/**
	 * Zero or less disables preloading.
	 */
	private final int preloaderThreadCount;
	private ExecutorService preloader;
	/**
	 * Provides an URL for the modules in the container
	 */
	public URLHandler(NestedContainerFactory nestedContainerFactory, int preloaderThreadCount) {
		this.nestedContainerFactory = nestedContainerFactory;
		this.preloaderThreadCount = preloaderThreadCount;
	}

	/**
	 * Provides an URL for the modules in the container
	 */
	public URLHandler(NestedContainerFactory nestedContainerFactory) {
		this(nestedContainerFactory, 5);
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		String s = u.getFile();
		// Splitting at the last separator makes the text before it the container key and the text
		// after it the entry path.
		int p = s.lastIndexOf(SEPARATOR);
		if (p < 0) {
			String msg = "invalid singlejar-URL \"" + u + "\": container-URL delimited by \""
					+ SEPARATOR + "\" not found";
			if (log.isTraceEnabled()) {
				log.trace(msg);
			}
			throw new IOException(msg);
		}
		String key = s.substring(0, p);
		NestedContainer container;
		// containers is a plain HashMap, so lookups and puts go through this monitor.
		synchronized (this) {
			container = this.containers.get(key);
		}
		if (container == null) {
			String msg = "the URL \"" + u + "\" wasn't created with this URLStreamHandler (unknown module-key \""
					+ key + "\"; known module-keys: " + this.containers.keySet() + ")";
			if (log.isTraceEnabled()) {
				log.trace(msg);
			}
			// An unknown key raises IllegalArgumentException, not IOException.
			throw new IllegalArgumentException(msg);
		}
		return container.open(u, s.substring(p + SEPARATOR.length()));
	}
	
	public URL newURL(URL container, Module module) throws MalformedURLException {
		NestedContainer c = this.nestedContainerFactory.create(container, module);
		if (c instanceof PreloadableNestedContainer && this.preloaderThreadCount > 0) {
			ExecutorService executor;
			synchronized (this) {
				if (this.preloader == null) {
					// Core and maximum size are both preloaderThreadCount with an unbounded queue;
					// allowCoreThreadTimeOut lets idle threads end after one minute, and one
					// thread is started up front.
					ThreadPoolExecutor pool = new ThreadPoolExecutor(
							this.preloaderThreadCount, this.preloaderThreadCount,
							1, TimeUnit.MINUTES,
							new LinkedBlockingQueue<>(),
							new ThreadFactory() {
								int threadIndex;
								
								synchronized int nextThreadIndex() {
									return this.threadIndex ++;
								}
								
								@Override
								public Thread newThread(Runnable r) {
									Thread t = new Thread(r, "singlejar-preloader-" + nextThreadIndex());
									// Daemon threads keep background preloading from blocking JVM
									// exit.
									t.setDaemon(true);
									t.setContextClassLoader(URLHandler.class.getClassLoader());
									return t;
								}
							});
					pool.allowCoreThreadTimeOut(true);
					pool.prestartCoreThread();
					this.preloader = pool;
				}
				executor = this.preloader;
			}
			executor.submit(() -> {
				try {
					boolean trace = log.isTraceEnabled();
					if (trace) {
						log.trace("preloading \"" + module.name + "\" ...");
					}
					((PreloadableNestedContainer) c).preload();
					if (trace) {
						log.trace("\"" + module.name + "\" loaded.");
					}
				} catch (Exception ex) {
					// Preload failures are only logged; the URL is still created and returned.
					log.warn(ex.toString(), ex);
				}
					
			});
		}
		URL url = new URL(PROTOCOL, null, 0, ParseUtil.encodePath(container.toExternalForm()) + SEPARATOR, this);
		// Resolving "." through parseURL normalizes the URL, so the key taken from getFile matches
		// what openConnection later extracts, e.g. file "<enc>!/" gives key "<enc>".
		url = new URL(url, ".");
		String key = url.getFile();
		key = key.substring(0, key.length() - SEPARATOR.length());
		synchronized (this) {
			this.containers.put(key, c);
		}
		// An identity set keeps distinct containers from several handlers under one key; add and
		// remove lock URLHandler.class because the set itself is not synchronized.
		Set<NestedContainer> all = ALL_CONTAINERS.computeIfAbsent(key, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
		synchronized(URLHandler.class) {
			all.add(c);			
		}
		return url;
	}

	@Override 
	protected void parseURL(URL u, String spec, int start, int limit) {
		// An absolute spec resolves inside the nested container: file ".../a.jar!/com/A.class"
		// with spec "/META-INF/x" becomes ".../a.jar!/META-INF/x".
		if (spec.charAt(start) == '/') {
			String s = u.getFile();
			spec = s.substring(0, s.lastIndexOf(SEPARATOR) + SEPARATOR.length()) + spec.substring(start + 1, limit);
			setURL(u, u.getProtocol(), u.getHost(), u.getPort(), u.getAuthority(), u.getUserInfo(), spec, u.getQuery(), u.getRef());
			return;
		}
		super.parseURL(u, spec, start, limit);
	}
	
	@Override
	public void close() throws IOException {
		try {
			if (this.containers != null) {
				for (Map.Entry<String, NestedContainer> entry : this.containers.entrySet()) {
					NestedContainer c = entry.getValue();
					Collection<NestedContainer> all = ALL_CONTAINERS.get(entry.getKey());
					if (all != null) {
						synchronized (URLHandler.class) {
							all.remove(c);
						}
					}
					// A failing close is logged at debug level, and the remaining containers are
					// still closed.
					try {
						c.close();
					} catch (Exception e) {
						log.debug(e.toString(), e);
					}
				}
			}
		} finally {
			// Cleared in finally, so the handler cannot create or open URLs after close even if
			// the loop threw.
			this.containers = null;
			this.nestedContainerFactory = null;
			try {
				if (this.preloader != null) {
					// shutdownNow also interrupts preloads still running.
					this.preloader.shutdownNow();
				}
			} finally {
				this.preloader = null;
			}
		}
	}
	/**
	 * Returns whichever registered container the identity set yields first for the key, or null if
	 * none is registered.
	 */
	static NestedContainer anyContainer(String uri) {
		Collection<NestedContainer>  all = ALL_CONTAINERS.get(uri);
		if (all == null) {
			return null;
		}
		NestedContainer container;
		synchronized (URLHandler.class) {
			Iterator<NestedContainer> containers = all.iterator();
			container = containers.hasNext() ? containers.next() : null;
		}
		return container;
	}
}
