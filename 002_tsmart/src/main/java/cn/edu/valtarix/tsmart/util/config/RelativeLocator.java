/*
 * Turns relative paths into paths under a fixed root directory and leaves absolute paths
 * unchanged.
 */
package cn.edu.valtarix.tsmart.util.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RelativeLocator {
    private static RelativeLocator instance = null;

    private final Path root;

    /**
     * Throws a runtime exception unless the path names an existing directory.
     */
    public RelativeLocator(String root) {
        if (new File(root).isDirectory()) {
            this.root = Paths.get(root);
        } else {
            throw new RuntimeException("root is not a directory: " + root);
        }
    }

    public String resolve(String relativePath) {
        Path p = Paths.get(relativePath);
        if (p.isAbsolute()) {
            return relativePath;
        } else {
            // For example, with root /data, conf/a.txt becomes /data/conf/a.txt. The root is kept
            // as given, so a relative root gives a relative result.
            return root.resolve(relativePath).toString();
        }
    }

    public String getRootDirectory() {
        return this.root.toAbsolutePath().toString();
    }


}
