/*
 * Runs the two command-line entry points end to end against a temporary root that holds a minimal
 * phase setup: a phase file listing only an AnalyzingResultPhase, and a properties file pointing
 * at it. The first test runs the checker on one C file and reads back the XML report it expects
 * under output/. The second drives the task-based entry with a tasks JSON file and checks which
 * report files appear.
 */
package cn.edu.valtarix.tsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.CodeAnalysisReport;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.util.ReportUtil;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The phase file is written before the properties file that names it. The properties file is
   * returned: the second test passes it as a full path, while the first uses the relative path
   * together with --root.
   */
  private File setUpRoot() throws Exception {
    TestFiles.write(tmp.getRoot(), "config/phase/result.config", "phases = result\n[result]\nclass = AnalyzingResultPhase\n");
    return TestFiles.write(tmp.getRoot(), "config/result.properties", "phase.manager.config = config/phase/result.config\n");
  }

  @Test
  public void runWritesReadableReport() throws Exception {
    setUpRoot();
    File input = TestFiles.write(tmp.getRoot(), "src/main.c", "int main() { return 0; }\n");
    TsmartCheckerMain.main(new String[] {"--config", "config/result.properties",
        "--root", tmp.getRoot().getPath(), input.getPath()});

    // The report is named after the input's base name, so src/main.c gives output/main.xml.
    CodeAnalysisReport report = ReportUtil.readFromFile(new File(tmp.getRoot(), "output/main.xml").getPath());
    assertEquals(input.getPath(), report.getTarget().getInputs());
    // A program that only returns 0 is expected to give no fault results at all.
    assertTrue(report.getResults().getFaultResult().isEmpty());
  }

  @Test
  public void tasksJsonRunsEachTaskOrTheOneChosen() throws Exception {
    File config = setUpRoot();
    File a = TestFiles.write(tmp.getRoot(), "a.c", "int a;\n");
    File b = TestFiles.write(tmp.getRoot(), "b.c", "int b;\n");
    // Two tasks with one SRC file each: index 0 holds a.c and index 1 holds b.c. Each File is
    // concatenated as its path text.
    File tasks = TestFiles.write(tmp.getRoot(), "tasks.json", "{\"tasks\": [{\"files\": [{\"type\": \"SRC\", \"filePath\": \"" + a
        + "\"}]}, {\"files\": [{\"type\": \"SRC\", \"filePath\": \"" + b + "\"}]}]}");
    GlobalRelativeLocator.root(tmp.getRoot().getPath());

    // --taskId 1 counts from zero, so only the second task runs: b.xml must exist and a.xml must
    // not.
    TsmartMain.main(new String[] {"--config", config.getPath(), "--taskId", "1", tasks.getPath()});
    assertTrue(new File(tmp.getRoot(), "output/b.xml").exists());
    assertFalse(new File(tmp.getRoot(), "output/a.xml").exists());

    // The second call passes the root directory instead of the tasks file, and the test expects
    // a.xml to appear afterwards.
    TsmartMain.main(new String[] {"--config", config.getPath(), tmp.getRoot().getPath()});
    assertTrue(new File(tmp.getRoot(), "output/a.xml").exists());
  }
}
