/*
 * Turns a configured store name into a NestedContainerFactory: "tempFile" and "reusableTempFile"
 * select temp-file stores. Any text starting with "memory" selects an in-memory store with an
 * optional compression level and, after a size suffix, a fallback store parsed recursively.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * Parses the configurated nested-container-factory
 *
 */
public class NestedContainerFactoryParser {
	
	/**
	 * Matches the leading "memory" with an optional "(compression=N)"; with find and ^ it only
	 * consumes the prefix, leaving the rest for MEMORY_PLUS.
	 */
	private static final Pattern MEMORY = Pattern.compile("^\\s*memory(\\s*\\(\\s*compression\\s*=\\s*(\\d+)\\s*\\)\\s*)?");
	
	/**
	 * Suffix "_<megabytes>_<store>", e.g. "_64_tempFile".
	 */
	private static final Pattern MEMORY_PLUS = Pattern.compile("^_(\\d+)_(.+)");
	
	private final Class<?> referenceClass;

	private final String moduleName;
	
	public NestedContainerFactoryParser(Class<?> sampleClass, String moduleName) {
		this.referenceClass = sampleClass;
		this.moduleName = moduleName;
	}
	
	protected String getModuleId() {
		String s;
		// The implementation version becomes part of the reuse directory name, so a missing or
		// empty version is rejected.
		if ((s = this.referenceClass.getPackage().getImplementationVersion()) == null || s.length() == 0) {
			throw new IllegalArgumentException("cannot use the nested-container-store \"reusableTempFile\", " +
					"if this module has no implementation-version");
		}
		return s;
	}

	protected File getTempDir() {
		// null selects the default temp-directory; subclasses may override this
		return null;
	}
	
	public NestedContainerFactory parse(String input) {
		// No configured store gives no factory.
		if (input == null) {
			return null;
		}
		switch(input) {
		case "tempFile": {
				return new TemporaryFiles(this.getTempDir(), this.moduleName);
			}
		case "reusableTempFile": {
				String id = this.getModuleId();
				return new ReusableTemporaryFiles(this.getTempDir(), this.moduleName + "-" + id);
			}
		default: {
				Matcher m = MEMORY.matcher(input);
				if (m.find()) {
					String s;
					int compressionLevel =  
						Utils.isEmpty(s = m.group(2)) ? Deflater.BEST_SPEED : Integer.parseInt(s);
					long maxSize = 0l;
					NestedContainerFactory fallback = null;
					int p = m.end();
					if (p != input.length()) {
						input = input.substring(p);
						if (!(m = MEMORY_PLUS.matcher(input)).matches()) {
							throw new IllegalArgumentException("unsupported memory-store-options \"" + input
									+ "\" (expected format: " + MEMORY_PLUS.pattern() + ")");
						}
						// E.g. "memory(compression=9)_64_tempFile" gives level 9, maxSize
						// 64*1024*1024 = 67108864 bytes and a TemporaryFiles fallback; without a
						// suffix maxSize stays 0 and fallback null.
						maxSize = Long.parseLong(m.group(1)) * 1024l * 1024l;
						fallback = this.parse(m.group(2));
					}
					return new Memory(compressionLevel, maxSize, fallback);
				} else {
					throw new IllegalArgumentException("unsupported store \"" + input + "\" for the nested containers");
				}
			}
		}
	}

}
