/*
 * Runs the multi-entry analysis three times on one program, each time with a different strategy
 * for choosing entry functions, and checks which functions get an ARG dot file. In the program,
 * main calls twice, rec and log_it; twice calls loop twice; loop calls step; and rec calls itself.
 */
package cn.edu.valtarix.tsmart.core.phase;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiEntryJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String PROGRAM = "int counter;\n"
      + "int step(int x) { return x + 1; }\n"
      + "int loop(int n) { int s = 0; for (int i = 0; i < n; i++) s = step(s); return s; }\n"
      + "int rec(int n) { if (n <= 0) return 0; return rec(n - 1) + 1; }\n"
      + "int twice(int n) { return loop(n) + loop(n + 1); }\n"
      + "int log_it(int v) { counter += v; return counter; }\n"
      + "int main(void) { int a = twice(3); int b = rec(a); return log_it(a + b); }\n";

  /**
   * Rewrites run.properties with the shared lines plus the strategy lines, runs the checker, and
   * returns the sorted names in output/arg. It then deletes those files so that the next call
   * starts from an empty folder.
   */
  private String argsAfterRun(String strategyLines, File input) throws Exception {
    TestFiles.write(tmp.getRoot(), "config/run.properties", "phase.manager.config = config/phase/multi.config\n"
        + "phase.mulentryAlgorithm.analysis = analysis/multi.properties\n" + strategyLines);
    TsmartCheckerMain.main(new String[] {"--config", "config/run.properties", "--root",
        tmp.getRoot().getPath(), input.getPath()});
    File argDir = new File(tmp.getRoot(), "output/arg");
    String[] args = argDir.list();
    // Sorted because File.list gives no fixed order.
    Arrays.sort(args);
    for (File f : argDir.listFiles()) {
      f.delete();
    }
    return Arrays.toString(args);
  }

  @Test
  public void oneArgPerChosenEntry() throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "phase/multi.config", "analysis/multi.properties");
    File input = TestFiles.write(tmp.getRoot(), "src/multi.c", PROGRAM);

    // FUNCTION with the regex lo.* leaves out loop and log_it, so the four other functions each
    // get a file.
    assertEquals("[main.dot, rec.dot, step.dot, twice.dot]", argsAfterRun(
        "phase.mulentryAlgorithm.static.strategy = FUNCTION\n"
            + "phase.mulentryAlgorithm.static.excludes = lo.*\n", input));
    // rec has two callers (main and itself); main reaches every other function within 3 calls
    assertEquals("[main.dot, rec.dot]",
        argsAfterRun("phase.mulentryAlgorithm.static.strategy = AUTO\n", input));
    // FIXED with loop and nosuch: the unknown name gives no file and no error, so only loop.dot is
    // expected.
    assertEquals("[loop.dot]", argsAfterRun("phase.mulentryAlgorithm.static.strategy = FIXED\n"
        + "phase.mulentryAlgorithm.static.entries = loop, nosuch\n", input));
  }
}
