package cn.edu.valtarix.tsmart.core.phase.errSpec;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.log.NullLogManager;
import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ErrSpec phases read and write ./output in the working directory; the test clears it after. */
public class ErrSpecJobTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final File out = new File("output");
  private final boolean outExisted = out.exists();

  @Before
  @After
  public void cleanUp() {
    for (String f : new String[] {"ErrSpecSet.txt", "MaybeErrSpecSet.txt", "FilterErrSpecSet.txt",
        "FilterMaybeErrSpecSet.txt", "NotFilteredErrspec.txt", "errspec.txt"}) {
      new File(out, f).delete();
    }
    if (!outExisted) {
      out.delete();
    }
  }

  private void write(String name, String text) throws Exception {
    out.mkdirs();
    Files.write(new File(out, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private List<String> errspec() throws Exception {
    return Files.readAllLines(new File(out, "errspec.txt").toPath()).stream().sorted()
        .collect(Collectors.toList());
  }

  private static final String PROGRAM = "#include <stdio.h>\n#include <unistd.h>\nlong t[] = {10000000000L};\nint f(int);\n"
      + "int a(char *p) { if (fopen(p, \"r\") == NULL) { perror(\"error a\"); return -1; } return 0; }\n"
      + "int b(char *p) { FILE *h = fopen(p, \"w\"); if (h == NULL) { perror(\"error b\"); return -1; } return 0; }\n"
      + "int c(char *p) { FILE *h = fopen(p, \"r\"); return h != 0; }\n"
      + "int s(int n) { int t = 0; for (int i = 0; i < n; i++) { int r = f(i); if (r < 0) return -1; t += r; } return t; }\n"
      + "int u(int n) { while (n-- > 0) if (f(n) < 0) return -2; return 0; }\n"
      + "int v(int n) { if (f(n) < 0) return -3; return 0; }\n"
      + "int w(int n) { if (f(n) < 0) { for (;;) pause(); } return 0; }\n"
      + "int main(int n, char **p) { return a(p[0]) + b(p[0]) + c(p[0]) + s(n) + u(n) + v(n) + w(n); }\n";

  @Test(timeout = 120000)
  public void jobMinesSpecificationsOfCheckedCalls() throws Exception {
    File root = tmp.getRoot();
    TestFiles.copyConfigs(root, "errspec.properties", "phase/errspec.config");
    File prog = new File(root, "prog.c");
    Files.write(prog.toPath(), PROGRAM.getBytes(StandardCharsets.UTF_8));
    TsmartCheckerMain.main(new String[] {"--config", "config/errspec.properties", "--root", root.getPath(),
        prog.getPath()});

    // a and b test fopen and log the error; s, u and v test f in loops and return; w's handling
    // block loops; c does not test. t holds a constant wider than an int.
    assertEquals(List.of("f,slt 0", "fopen,eq null"), errspec());
  }

  @Test
  public void analysisDropsConflictsAndKeepsMajorities() throws Exception {
    write("ErrSpecSet.txt", "a,eq 0,eq 0\nb,eq 0,ne 0\nc,slt 0,sgt 5\nd,sle 10,slt 3\nx,eq 0\nstrdup,eq 0\n");
    write("MaybeErrSpecSet.txt", "a,eq 0,eq 0,eq 0\ne,eq -1,eq -1,eq -1,ne 0\ng,slt 0,slt 0\n"
        + "h,eq 0,eq 0,eq 0,eq 1\nk,slt 0,slt 0,slt 0,sle 5,sle 5\nx,ne 0,ne 0,ne 0\n");
    analyse();

    // b, c, h: conflicting constraints; g: fewer than 3; k: majority under 75%; x: the two files
    // disagree; strdup: "str" functions are skipped.
    assertEquals(List.of("a,eq 0", "d,slt 3", "e,eq -1"), errspec());

    // no check leads to an error call: the second file alone gives the specs
    cleanUp();
    write("ErrSpecSet.txt", "");
    write("MaybeErrSpecSet.txt", "read,slt 0,slt 0,slt 0\n");
    analyse();
    assertEquals(List.of("read,slt 0"), errspec());
  }

  private void analyse() throws Exception {
    ShutdownManager shutdown = ShutdownManager.create();
    new ErrSpecAnalysisPhase("analysis", Configuration.defaultConfiguration(),
        NullLogManager.getInstance(), shutdown, shutdown.getNotifier()).run();
  }
}
