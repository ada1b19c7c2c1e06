package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;

/**
 * Caches the nested container in temporary files, reusing the same files on repeated runs of the
 * application.
 * <p>
 * The purpose of this {@link NestedContainerFactory} is to speed up the startup-time of an
 * application from single-jar on subsequent runs: The files (stored by this factory) will not be
 * extracted again, if a file with the expected name in the tmp-directory for the user exists and
 * has the same size and digest-hash.
 *
 */
public class ReusableTemporaryFiles extends AbstractTemporaryFiles {
	private final String containerId;

	public ReusableTemporaryFiles(File tmpDirectory, String containerId) {
		super(tmpDirectory);
		this.containerId = containerId;
	}

	@Override
	NestedContainer create(URL container, Module module) {
		return new FileBasedNestedContainer(container, module, false) {
			// Compares the size first, since hashing the file is costly.
			boolean shouldRewrite(File f) throws IOException {
				if (f.isFile() && f.length() == module.size) {
					// Same size - compare the digest-hash to verify the content
					String h;
					try (InputStream in = new FileInputStream(f)) {
						h = Module.getDigestHash(in);
					} catch (NoSuchAlgorithmException e) {
						throw new RuntimeException(e);
					}
					return !h.equals(module.digestHash);
				}
				return true;
			}

			@Override
			File getTemporaryFile(InputStream content) throws IOException {
				File dir = tmpDirectory == null ? IOUtils.defaultTemporaryDirectory()
						: tmpDirectory;
				String userName = System.getProperty("user.name");
				if (userName == null || userName.length() == 0) {
					throw new IllegalArgumentException("system-property \"user.name\" not set");
				}
				// Each user gets their own subdirectory; path and list separators in the name are
				// replaced with '_'.
				dir = new File(dir, userName.replace('/', '_').replace('\\', '_').replace(':', '_')
						.replace(';', '_'));
				dir = new File(dir, containerId);
				File f = new File(dir, module.name);
				// The parent is taken after joining the module name, because the name may contain
				// subdirectories.
				dir = f.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("directory \"" + dir.getCanonicalPath()
							+ "\" couldn't be created");
				}
				if (this.shouldRewrite(f)) {
					// Lock the file
					// Retest - because maybe another thread has copied the file in the meantime
					try (FileOutputStream os = new FileOutputStream(f.getPath() + ".lock");
							FileLock lock = os.getChannel().lock()) {
						// Checked again while holding the lock, since another process may have
						// written the file meanwhile.
						if (this.shouldRewrite(f)) {
							IOUtils.copy(content, f);
						}
					}
				}
				return f;
			}
		};
	}

}
