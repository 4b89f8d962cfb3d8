/*
 * Runs the range analysis job on small C programs and checks the value ranges it prints into
 * main's ARG dot file. The ranges are followed through a call, a narrowing branch, an infeasible
 * branch and a loop summary edge.
 */
package cn.edu.valtarix.tsmart.cpa.value_base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApRangeJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Copies the job configs, writes prog.c, runs the checker and returns the text of main.dot.
   */
  private String arg(String program) throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "aprange.properties", "phase/single.config", "analysis/aprange.properties");
    File input = new File(tmp.getRoot(), "prog.c");
    Files.write(input.toPath(), program.getBytes(StandardCharsets.UTF_8));
    TsmartCheckerMain.main(new String[] {"--config", "config/aprange.properties",
        "--root", tmp.getRoot().getPath(), input.getPath()});
    return new String(Files.readAllBytes(
        tmp.getRoot().toPath().resolve("output/analysis/arg/main.dot")), StandardCharsets.UTF_8);
  }

  @Test
  public void rangesFollowAssignmentsCallsAndBranches() throws Exception {
    String arg = arg("int g = 10;\nint add(int a, int b) { return a + b; }\n"
        + "int main(int argc, char **argv) {\n  int y = add(3, 4);\n  int z = argc;\n"
        + "  if (z > 5) z = z - 1; else z = 0;\n  if (y < 0) g = 99;\n  return y + g + z;\n}\n");
    assertTrue(arg.contains("@g(*) = 10"));
    // y = add(3, 4) through the call; z > 5 narrows argc, then z - 1
    assertTrue(arg.contains("(*) = 7\\n"));
    // z > 5 narrows argc to [6, 2147483647], and z - 1 then gives [5, 2147483646].
    assertTrue(arg.contains("(*) = [5, 2147483646]"));
    // y < 0 cannot hold: the store of 99 is never reached
    assertFalse(arg.contains("store i32 99"));
  }

  @Test
  public void loopSummaryForgetsWhatTheLoopWrites() throws Exception {
    String arg = arg("int cnt(void) { int s = 0; for (int i = 0; i < 100; i++) s += 2; return s; }\n"
        + "int main(void) { int r = cnt(); if (r == 0) return 1; return 0; }\n");
    // past the summary edge s is unknown, so r != 0 narrows a full range
    assertTrue(arg.contains("(*) = [-2147483648, -1] U [1, 2147483647]"));
  }
}
