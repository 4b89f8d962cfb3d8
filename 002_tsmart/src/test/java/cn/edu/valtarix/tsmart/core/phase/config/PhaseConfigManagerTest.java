/*
 * Feeds malformed phase files to PhaseConfigManager.initialize and checks that each one is refused
 * with a message naming the problem.
 */
package cn.edu.valtarix.tsmart.core.phase.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhaseConfigManagerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The AssertionError from fail is not an InvalidConfigurationException, so it escapes the catch.
   * A file that is accepted therefore fails the test, and a file that is refused must have a
   * message containing expected.
   */
  private void assertRejected(String phaseFile, String expected) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), phaseFile.getBytes(StandardCharsets.UTF_8));
    PhaseConfigManager manager =
        new PhaseConfigManager(f.getPath(), Configuration.defaultConfiguration(), null, null, null);
    try {
      manager.initialize();
      fail("accepted: " + phaseFile);
    } catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(expected));
    }
  }

  @Test
  public void rejectsBadPhaseFiles() throws Exception {
    String result = "[r]\nclass = AnalyzingResultPhase\n";
    // after names a phase that is missing from the phases list.
    assertRejected("phases = r\n" + result + "after = nope\n", "unknown phase 'nope'");
    // One id listed twice, with a single section for it.
    assertRejected("phases = r, r\n" + result, "listed twice");
    assertRejected("phases = r\n[r]\nclass = NoSuchPhase\n", "unknown phase class 'NoSuchPhase'");
    // The class exists, but it is not a phase type.
    assertRejected("phases = r\n[r]\nclass = java.lang.String\n", "not a phase");
  }
}
