package de.sytavia.swt.shared.singlejar;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.attribute.FileTime;

/**
 * A module nested in the container, opened by {@link URLHandler} for its "singlejar:" URLs.
 */
public interface NestedContainer extends Iterable<NestedContainer.Entry>, Closeable {

	/**
	 * Opens an entry of this container.
	 *
	 * @param entryUrl the "singlejar:" URL of the entry
	 * @param entryName the path of the entry in this container; null or empty for the container itself
	 * @return the connection, or null if there is no such entry
	 */
	URLConnection open(URL entryUrl, String entryName) throws IOException;

	/**
	 * @return the entry of the given path, or null if there is none
	 */
	Entry entry(String name);

	/**
	 * A file or directory in a nested container.
	 */
	interface Entry {
		String name();

		long size();

		boolean isDirectory();

		FileTime lastModifiedTime();

		FileTime creationTime();

		InputStream stream() throws IOException;
	}
}
