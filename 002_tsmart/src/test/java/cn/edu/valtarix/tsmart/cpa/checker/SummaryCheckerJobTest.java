package cn.edu.valtarix.tsmart.cpa.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SummaryCheckerJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the shipped checker job on the program and gives the XML report. */
  private String check(String program) throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "checker.properties", "phase/checker.config",
        "analysis/checker.properties", "analysis/summary.properties");
    File input = TestFiles.write(tmp.getRoot(), "src/prog.c", program);
    TsmartCheckerMain.main(new String[] {"--config", "config/checker.properties",
        "--root", tmp.getRoot().getPath(), input.getPath()});
    File[] reports = new File(tmp.getRoot(), "output").listFiles((dir, name) -> name.endsWith(".xml"));
    assertEquals(1, reports.length);
    return new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void summariesOfTheCalleesFindNullUseAfterFreeAndDoubleFree() throws Exception {
    String xml = check("#include <stdlib.h>\n"
        + "int use(int *p) { return *p; }\n"
        + "void release(int *p) { free(p); }\n"
        + "int *make(void) { return malloc(sizeof(int)); }\n"
        + "int main(int argc, char **argv) {\n"
        + "  int r = use(0);\n  int *h = make();\n  if (!h) return 1;\n  *h = 1;\n"
        + "  r += use(h);\n  release(h);\n  r += use(h);\n  release(h);\n  return r;\n}\n");
    // each finding with the line of its call, the last location of its trace
    StringBuilder found = new StringBuilder();
    Matcher m = Pattern.compile("weakness=\"(\\w+)\"(?:(?!</result>).)*line=\"(\\d+)\"", Pattern.DOTALL)
        .matcher(xml);
    while (m.find()) {
      found.append(m.group(1)).append('@').append(m.group(2)).append(' ');
    }
    assertEquals("CWE_476@6 CWE_416@12 CWE_415@13 ", found.toString());
  }

  @Test
  public void nullPassedToDereferencingCalleeIsReportedOnFeasiblePathsOnly() throws Exception {
    // q is null only when argc > 1. The path that sets q to null and then skips the second branch
    // contradicts itself (path constraints), so the call on line 9 never sees null.
    String xml = check("int use(int *p) { return *p; }\n"
        + "int main(int argc, char **argv) {\n  int x = 0;\n  int *q = &x;\n"
        + "  if (argc > 1)\n    q = 0;\n  if (argc > 1)\n    return use(q);\n  return use(q);\n}\n");
    // one finding, at the call on line 8, with the trace through the null store on line 6
    assertEquals(1, xml.split("<result ").length - 1);
    assertTrue(xml.contains("desc=\"Null pointer %15 is dereferenced by the called function\""));
    assertTrue(xml.contains("<hint>store i32* null, i32** %7"));
    assertTrue(xml.contains("<coordinate line=\"8\""));
  }

  @Test
  public void aStoreDropsTheConditionsOnTheSlotsOldValue() throws Exception {
    check("int main(int argc, char **argv) {\n  int k = argc;\n"
        + "  if (k > 5) { k -= 10; if (k > 5) return 1; k += 100; if (k > 5) return 2; return 3; }\n"
        + "  return 0;\n}\n");
    String arg = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("output/analysis/arg/main.dot")),
        StandardCharsets.UTF_8);
    assertTrue(arg.contains("store i32 2, "));
  }
}
