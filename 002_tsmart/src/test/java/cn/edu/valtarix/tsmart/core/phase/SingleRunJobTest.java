/*
 * Runs the single-run analysis phase with the shipped configs and checks the ARG dot files it
 * writes under output/analysis/arg. The test runs once with the default initial state and once
 * with one initial state per function entry. A second test checks that CoreComponentsFactory
 * reports an unknown CPA class as a configuration error.
 */
package cn.edu.valtarix.tsmart.core.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.NullLogManager;
import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;
import cn.edu.valtarix.tsmart.core.CoreComponentsFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SingleRunJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * main calls add inside a loop bounded by argc, and then takes a branch on s.
   */
  private static final String PROGRAM = "int add(int a, int b) { return a + b; }\n"
      + "int main(int argc, char **argv) {\n  int s = 0;\n"
      + "  for (int i = 0; i < argc; i++) s = add(s, i);\n"
      + "  if (s > 3) s = 1;\n  return s;\n}\n";

  /**
   * The config path is resolved against the root given by --root.
   */
  private void run(String config, File input) throws Exception {
    TsmartCheckerMain.main(new String[] {"--config", config, "--root", tmp.getRoot().getPath(),
        input.getPath()});
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(tmp.getRoot().toPath().resolve(name)), StandardCharsets.UTF_8);
  }

  @Test
  public void writesOneArgPerRoot() throws Exception {
    // The top-level properties file, the phase file and the analysis file are all copied from the
    // shipped configs.
    TestFiles.copyConfigs(tmp.getRoot(), "single.properties", "phase/single.config", "analysis/single.properties");
    File input = TestFiles.write(tmp.getRoot(), "src/prog.c", PROGRAM);

    run("config/single.properties", input);
    String[] args = new File(tmp.getRoot(), "output/analysis/arg").list();
    // With the default setting, a single ARG is written, rooted at main.
    assertEquals("[main.dot]", Arrays.toString(args));
    String arg = read("output/analysis/arg/main.dot");
    // An ARG state inside add shows its call stack as reached from main.
    assertTrue(arg.contains("CallStack: main > add"));
    // the loop head is passed at most twice (cpa.bound.maxIteration = 2)
    assertTrue(arg.contains("=2}"));
    // A count of 3 would mean the loop head was passed more often than the bound allows.
    assertFalse(arg.contains("=3}"));

    // FUNCTION_ENTRIES makes one root per function entry, so add and main each get a file.
    TestFiles.write(tmp.getRoot(), "config/entries.properties", "phase.manager.config = config/phase/single.config\n"
        + "phase.singleAlgorithm.analysis = analysis/single.properties\n"
        + "phase.singleAlgorithm.initialStatesFor = FUNCTION_ENTRIES\n");
    run("config/entries.properties", input);
    args = new File(tmp.getRoot(), "output/analysis/arg").list();
    Arrays.sort(args);
    assertEquals("[add.dot, main.dot]", Arrays.toString(args));
    // The dot output starts with the digraph header and a box shape for nodes.
    assertTrue(read("output/analysis/arg/add.dot").startsWith("digraph ARG {\nnode [shape=box];\n"));
    // The label of add's entry node, as it appears in the dot text.
    assertTrue(read("output/analysis/arg/add.dot").contains("(add)\\nadd:N"));
  }

  @Test(expected = InvalidConfigurationException.class)
  public void unknownCpaIsAConfigurationError() throws Exception {
    // ARGCPA wraps a CPA named by ARGCPA.cpa, and no class with that name exists.
    Configuration config = Configuration.builder()
        .setOption("cpa", "cpa.arg.ARGCPA")
        .setOption("ARGCPA.cpa", "cpa.NoSuchCPA")
        .build();
    // Both createCPA arguments are null, yet the configuration error is still the expected
    // outcome.
    new CoreComponentsFactory(config, NullLogManager.getInstance(), ShutdownNotifier.createDummy())
        .createCPA(null, null);
  }
}
