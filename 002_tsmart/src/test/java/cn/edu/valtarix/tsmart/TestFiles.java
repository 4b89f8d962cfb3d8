package cn.edu.valtarix.tsmart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lays out the files of a test run under a temporary root.
 */
public final class TestFiles {

  private TestFiles() {}

  /** Writes text to root/name, making its folders. */
  public static File write(File root, String name, String text) throws IOException {
    File f = new File(root, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** Copies the shipped config/name files (relative to config/) to root/config/name. */
  public static void copyConfigs(File root, String... names) throws IOException {
    for (String name : names) {
      File to = new File(root, "config/" + name);
      to.getParentFile().mkdirs();
      Files.copy(new File("../config/" + name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
