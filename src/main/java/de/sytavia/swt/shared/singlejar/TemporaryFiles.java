package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Uncompress the nested container into a temporary file.
 * 
 */
public class TemporaryFiles extends AbstractTemporaryFiles {
	private final String tmpFilePrefix;

	/**
	 * @param tmpDirectory The tmp-directory to store the nested container. May be <code>null</code>,
	 *        if the default tmp-directory of the jvm should be used.
	 */
	public TemporaryFiles(File tmpDirectory, String tmpFilePrefix) {
		super(tmpDirectory);
		// An empty or null prefix falls back to "singlejar-", and a '-' is always appended, e.g.
		// "app" becomes "app-".
		if (tmpFilePrefix == null || tmpFilePrefix.length() == 0) {
			tmpFilePrefix = "singlejar-";
		}
		if (!tmpFilePrefix.endsWith("-")) {
			tmpFilePrefix += "-";
		}
		this.tmpFilePrefix = tmpFilePrefix;
	}

	/** Writes the files to the os-default temp-dir */
	public TemporaryFiles() {
		this(null, null);
	}

	@Override
	NestedContainer create(URL containerUrl, Module module) {
		return new FileBasedNestedContainer(containerUrl, module, true) {

			@Override
			File getTemporaryFile(InputStream content) throws IOException {
				String extension, name;
				// The extension is kept so the temp file has the same suffix, e.g. "lib.jar" gives
				// "<prefix>lib-<random>.jar".
				int p = module.name.lastIndexOf('.');
				if (p < 0) {
					extension = "";
					name = module.name;
				} else {
					extension = module.name.substring(p);
					name = module.name.substring(0, p);
				}
				File tmpFile = tmpDirectory == null ? File.createTempFile(tmpFilePrefix + name + "-",
						extension)
						: File.createTempFile(tmpFilePrefix + name + "-", extension, tmpDirectory);
				boolean success = false;
				try {
					IOUtils.copy(content, tmpFile);
					success = true;
					return tmpFile;
				} finally {
					// A partly written file is deleted if the copy fails.
					if (!success) {
						IOUtils.delete(tmpFile);
					}
				}
			}

		};
	}
}
