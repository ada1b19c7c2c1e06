/*
 * Creates and reads the nested containers stored inside an outer container: a subclass implements
 * create, and CachingNestedContainer reads a module's entries and manifest once from its URL,
 * passing the raw stream through preprocess before the subclass's load parses it. Loading is lazy.
 * Either preload or the first open calls ensureLoaded, which lets a single thread read while the
 * others wait on the container's monitor. open then looks up the entry, hands it to the subclass's
 * open and publishes the container's manifest. close drops the entries map.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * Access for the entries for the nested containers in a file/resource.
 *
 */
public abstract class NestedContainerFactory {
	private static final Log log = LogFactory.get(NestedContainerFactory.class);

	/**
	 * Holds the loaded result; set copies both references so that a freshly loaded Content is
	 * published in one step under the container's lock.
	 */
	static class Content<E> {
		/** Entries of a nested container  */
		Map<String, E> entries;
		/**
		 * Manifest of a nested container. May be <code>null</code>, if the container has no
		 * manifest.mf
		 */
		Manifest manifest;

		Content() {
		}

		Content(Map<String, E> entries, Manifest manifest) {
			this.entries = entries;
			this.manifest = manifest;
		}

		void set(Content<E> source) {
			entries = source.entries;
			manifest = source.manifest;
		}
	}

	/**
	 * The inherited entries field doubles as the load state: null means the module still has to be
	 * read.
	 */
	abstract class CachingNestedContainer<E extends NestedContainer.Entry> extends Content<E> implements
			PreloadableNestedContainer {
		final URL moduleUrl;
		final Module module;

		CachingNestedContainer(URL moduleUrl, Module module) {
			this.moduleUrl = moduleUrl;
			this.module = module;
		}

		/** Loads the content of the module */
		abstract Content<E> load(InputStream stream) throws IOException;

		abstract URLConnection open(URL url, E entry) throws IOException;

		@Override
		public void preload() throws Exception {
			ensureLoaded();
		}

		/**
		 * True while one thread reads the module outside the lock; read and written only while
		 * holding this monitor.
		 */
		private boolean loading;

		private void ensureLoaded() throws Exception {
			boolean trace = log.isTraceEnabled();
			boolean load = false;
			synchronized (this) {
				while (entries == null) {
					if (loading) {
						// The timed wait plus the loop re-check mean a waiter also wakes if the
						// loader failed: loading is then false and entries still null, so the
						// waiter becomes the next loader and tries again.
						wait(100);
					} else {
						if (trace) {
							log.trace("loading \"" + this.module.name + "\" ...");
						}
						load = true;
						loading = true;
						break;
					}
				}
			}
			if (load) {
				Content<E> content = null;
				boolean success = false;
				try {
					// The stream is read without holding the monitor; waiters are woken by
					// notifyAll in the finally block.
					try (InputStream raw = moduleUrl.openStream();
							// Preprocess the stream
							InputStream in = preprocess(raw);) {
						content = load(in);
						if (trace) {
							log.trace("\"" + this.module.name + "\" loaded");
						}
						success = true;
					}
				} finally {
					// Runs even when load throws, so loading is reset and waiters are released;
					// content is only published on success.
					synchronized (this) {
						if (success) {
							set(content);
						}
						loading = false;
						this.notifyAll();
					}
				}
			}
		}

		@Override
		public URLConnection open(URL entryUrl, String entryName) throws IOException {
			boolean trace = log.isTraceEnabled();
			if (trace) {
				log.trace("opening \"" + entryName + "\" in \"" + module.name + "\" (url=\""
						+ entryUrl.toExternalForm() + "\")");
			}
			try {
				ensureLoaded();
				E entry = null;
				// A null or empty name addresses the container itself, so entry stays null and
				// null is passed to open(URL, E); an unknown name yields null instead of an
				// exception.
				if (entryName != null && entryName.length() > 0) {
					entry = this.entries.get(entryName);
					if (entry == null) {
						if (trace) {
							log.trace("entry \"" + entryName + "\" not found");
						}
						return null;
					}
				}
				if (trace) {
					log.trace("entry \"" + entryName + "\" found");
				}
				URLConnection c = open(entryUrl, entry);
				// Publishes this container's manifest (null if it has none) after the connection
				// has been created.
				ClassLoader.CURRENT_MANIFEST.set(this.manifest);
				return c;
			} catch (Exception e) {
				if (trace) {
					log.trace("error opening \"" + entryName + "\" in \"" + module.name + "\"", e);
				}
				// IOException and RuntimeException pass through unchanged; other checked
				// exceptions, such as InterruptedException from wait, are wrapped to fit the
				// signature.
				if (e instanceof IOException) {
					throw (IOException) e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					throw new IOException(e);
				}
			}
		}

		@Override
		public Iterator<NestedContainer.Entry> iterator() {
			// Uses entries as it is, so the content must already be loaded by preload or open.
			Iterator<Map.Entry<String, E>> i = entries.entrySet().iterator();
			return new Iterator<NestedContainer.Entry>() {
				/** The next item to return. */
				NestedContainer.Entry next;{
					// Primes next so that hasNext is correct before the first call to next.
					prepareNext();
				}
				void prepareNext() {
					next = null;
					while (i.hasNext()) {
						Map.Entry<String, E> record = i.next();
						String key = record.getKey();
						// Directory entries whose key ends in '/', such as "lib/", are skipped;
						// "lib/a.jar" is returned.
						if (key.charAt(key.length() - 1) == '/' && record.getValue().isDirectory()) {
							// hidden entry
						} else {
							next = record.getValue();
							break;
						}
					}
				}

				@Override
				public boolean hasNext() {
					return next != null;
				}

				@Override
				public NestedContainer.Entry next() {
					// Once the entries are exhausted this returns null rather than throwing.
					NestedContainer.Entry current = next;
					prepareNext();
					return current;
				}
			};
		}

		@Override
		public NestedContainer.Entry entry(String name) {
			return entries.get(name);
		}

		/**
		 * Only the entries are released; the manifest reference stays.
		 */
		@Override
		public void close() throws IOException {
			// Release the content
			entries = null;
		}

		@Override
		public String toString() {
			return module.name;
		}
	}

	/**
	 * Creates a {@link NestedContainer}
	 * 
	 * @param container the URL of the outer container
	 * @param module the meta-data of the nested-container
	 * @return the nested-container
	 */
	abstract NestedContainer create(URL container, Module module);

	/**
	 * Preprocess the raw file-content, e. g. by decompressing it
	 * 
	 * @param rawModuleContent the raw file-content, may be compressed
	 * @return the uncompressed file-content
	 */
	protected InputStream preprocess(InputStream rawModuleContent) {
		// By default the stream is passed through unchanged; subclasses may wrap it, for example
		// to decompress it.
		return rawModuleContent;
	}
}
