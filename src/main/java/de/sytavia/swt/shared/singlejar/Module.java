/*
 * Describes a module by name, byte count and an MD5 digest in URL-safe Base64, either given
 * directly or computed by reading its content, and writes module lists as tab-separated lines.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.CloseShieldOutputStream;
import de.sytavia.swt.shared.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Module {

    public final String name;
    public final long size;
    public final String digestHash;

    public Module(String name, long size, String digestHash) {
        this.name = name;
        this.size = size;
        this.digestHash = digestHash;
    }

    /**
     * Reads content to its end once: the digest pass also counts the bytes, so size equals the
     * stream length. The stream is not closed here.
     */
    public Module(String name, InputStream content) throws IOException, NoSuchAlgorithmException {
        this.name = name;
        CountingInputStream in = new CountingInputStream(content);
        this.digestHash = getDigestHash(in);
        this.size = in.getCount();
    }

    @Override
    public String toString() {
        return name;
    }

    public static String getDigestHash(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[0x8000];
        int n;
        while ((n = inputStream.read(buffer)) >= 0) if (n > 0) md.update(buffer, 0, n);
        // Swapping + and / yields the URL-safe alphabet; padding is kept, so a 16-byte MD5 digest
        // always gives 24 characters.
        return Base64.getEncoder().encodeToString(md.digest()).replace('+', '-').replace('/', '_');
    }

    public static void dump(OutputStream target, Iterable<Module> modules) throws IOException {
        // The close shield lets closing the writer flush its buffer without closing target. Each
        // line is digest, tab, size, tab, name, newline.
        try ( Writer w = new OutputStreamWriter(new CloseShieldOutputStream(target), ClassLoader.MODULE_LIST_ENCODING)) {
            for (Module module : modules) {
                w.write(module.digestHash);
                w.write("\t");
                w.write(Long.toString(module.size));
                w.write("\t");
                w.write(module.name);
                w.write("\n");
            }
        }
    }
}
