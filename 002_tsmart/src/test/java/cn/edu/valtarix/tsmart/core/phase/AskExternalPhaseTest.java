/*
 * Runs AskExternalPhase, then AnalyzingResultPhase, on a preprocessed file. The infer executable
 * is a stub copied from ../stubs, and it sits next to a prepared report.json. The test expects the
 * four records in that report to reduce to two results, with descriptions rewritten and source
 * lines mapped back through the # line markers.
 */
package cn.edu.valtarix.tsmart.core.phase;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultEntry;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.util.ReportUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AskExternalPhaseTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds one infer-style JSON record with a single trace step at file:line.
   */
  private static String bug(String type, String qualifier, File file, int line) {
    return String.format("{\"bug_type\": \"%s\", \"qualifier\": \"%s\", \"bug_trace\": [{\"filename\": \"%s\","
        + " \"line_number\": %d, \"description\": \"here\"}]}", type, qualifier, file, line);
  }

  @Test
  public void inferResultsAreMappedFilteredAndExported() throws Exception {
    File src = TestFiles.write(tmp.getRoot(), "prog.i", "# 1 \"prog.c\"\n# 1 \"inc.h\" 1\nint g;\n# 7 \"prog.c\" 2\n"
        + "int main() {\n  int *p = 0;\n  return *p;\n}\n#\n");
    // Of these four records only the null dereference and the memory leak are expected in the
    // report. askInferFor = *,-563 accepts every id except 563.
    TestFiles.write(tmp.getRoot(), "external/infer/report.json", "[" + bug("NULL_DEREFERENCE", "`p` could be null", src, 6) + ","
        + bug("DEAD_STORE", "The value written to &g (type int) is never used.", src, 3) + ","
        + bug("MEMORY_LEAK", "memory dynamically allocated by call to `malloc()` leaks", src, 7) + ","
        + bug("UNINITIALIZED_VALUE", "x", src, 5) + "]");
    // The stub is copied relative to the working directory, and the execute bit is set so the
    // phase can launch it.
    File infer = new File(tmp.getRoot(), "external/infer/infer");
    Files.copy(new File("../stubs/infer/infer").toPath(), infer.toPath());
    infer.setExecutable(true);
    // after = external orders the result phase after the external one.
    TestFiles.write(tmp.getRoot(), "config/phase/external.config", "phases = external, result\n[external]\nclass = AskExternalPhase\n"
        + "[result]\nclass = AnalyzingResultPhase\nafter = external\n");
    TestFiles.write(tmp.getRoot(), "config/x.properties", "phase.manager.config = config/phase/external.config\n"
        + "external.askInfer = true\nexternal.askInferFor = *,-563\n");

    TsmartCheckerMain.main(new String[] {"--config", "config/x.properties",
        "--root", tmp.getRoot().getPath(), src.getPath()});

    List<ResultEntry> results = ReportUtil.readFromFile(new File(tmp.getRoot(), "output/prog.xml").getPath())
        .getResults().getFaultResult();
    assertEquals(2, results.size());
    assertEquals("CWE_476", results.get(0).getWeakness());
    // The qualifier "`p` could be null" becomes "Null pointer dereference to `p`".
    assertEquals("Null pointer dereference to `p`", results.get(0).getDesc());
    assertEquals("prog.c:--(8,0)", results.get(0).getWitness().get(0).getOrientation().toString());
    // "memory dynamically allocated by call to `malloc()` leaks" becomes "Memory leak of
    // malloc()".
    assertEquals("Memory leak of malloc()", results.get(1).getDesc());
  }
}
