import de.sytavia.swt.shared.singlejar.ClassLoader;
import de.sytavia.swt.shared.singlejar.Module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: writes the module list of a single jar for the jars at the root of the given directory, with the
 * project's own Module class. Run as: java -cp &lt;classes&gt; build/WriteModuleList.java &lt;directory&gt;
 */
public class WriteModuleList {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        // listFiles returns null when the path is not a directory, and the sort below then throws.
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        // Sorted so the module list has the same order on every build, whatever order the file
        // system lists the jars in.
        Arrays.sort(jars);
        List<Module> modules = new ArrayList<>();
        for (File jar : jars) {
            try (InputStream in = new FileInputStream(jar)) {
                // Each jar stream is read by Module and closed before the next jar is opened.
                modules.add(new Module(jar.getName(), in));
            }
        }
        File list = new File(dir, ClassLoader.MODULE_LIST_RESOURCE);
        // Creates any directories of the resource path below dir.
        list.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(list)) {
            Module.dump(out, modules);
        }
        System.out.println("wrote " + list + ": " + modules);
    }
}
