package cn.edu.valtarix.tsmart.core.phase.errSpec;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.log.NullLogManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ErrSpec phases read and write ./output in the working directory; the test clears it after. */
public class ErrSpecJobTest {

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

  @Test
  public void analysisDropsConflictsAndKeepsMajorities() throws Exception {
    write("ErrSpecSet.txt", "a,eq 0,eq 0\nb,eq 0,ne 0\nc,slt 0,sgt 5\nd,sle 10,slt 3\nx,eq 0\nstrdup,eq 0\n");
    write("MaybeErrSpecSet.txt", "a,eq 0,eq 0,eq 0\ne,eq -1,eq -1,eq -1,ne 0\ng,slt 0,slt 0\n"
        + "h,eq 0,eq 0,eq 0,eq 1\nk,slt 0,slt 0,slt 0,sle 5,sle 5\nx,ne 0,ne 0,ne 0\n");
    ShutdownManager shutdown = ShutdownManager.create();
    new ErrSpecAnalysisPhase("analysis", Configuration.defaultConfiguration(),
        NullLogManager.getInstance(), shutdown, shutdown.getNotifier()).run();

    // b, c, h: conflicting constraints; g: fewer than 3; k: majority under 75%; x: the two files
    // disagree; strdup: "str" functions are skipped.
    assertEquals(List.of("a,eq 0", "d,slt 3", "e,eq -1"), errspec());
  }
}
