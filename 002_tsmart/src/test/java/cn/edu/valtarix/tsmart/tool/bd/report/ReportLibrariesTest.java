/*
 * Tests two report libraries. The v1 library writes, reads back and merges XML reports, and its
 * merge rejects reports with different targets. test.Main round-trips a report through ResultUtil,
 * using files under data/test relative to the working directory.
 */
package cn.edu.valtarix.tsmart.tool.bd.report;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.tool.bd.report.util.ResultUtil;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.CodeAnalysisReport;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Execution;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultEntry;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.ResultSet;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.Target;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.WeaknessInfo;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Area;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Coordinate;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Position;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Location;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Transfer;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.util.ReportMergeException;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.util.ReportUtil;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportLibrariesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a report with one fault entry whose witness holds a Location and a Transfer. The target
   * is ("/p", file), and the execution carries the given timestamp and consumed time.
   */
  private static CodeAnalysisReport report(String file, long time, int consumed) {
    ResultEntry entry =
        new ResultEntry("NPD", "memory", "null dereference", "ERROR", "MUST",
                ImmutableList.of(
                    new Location(new Position(file, "main", new Coordinate(3, 0)), "here"),
                    new Transfer(new Area(file, "main", new Coordinate(3, 0), new Coordinate(4, 2)),
                        "p = 0", "then")))
            .withCweId(476);
    ResultSet results = new ResultSet();
    results.addFaultResult(entry);
    return new CodeAnalysisReport(
        new ArrayList<>(ImmutableList.of(new WeaknessInfo("NPD", "null pointer"))),
        new Target("/p", file), new Execution(time, consumed), results);
  }

  @Test
  public void v1WritesReadsAndMerges() throws Exception {
    // The sub directory does not exist yet, so the write has to create it.
    String a = new File(tmp.getRoot(), "sub/a.xml").getPath();
    String b = new File(tmp.getRoot(), "b.xml").getPath();
    ReportUtil.writeToFile(report("a.c", 20, 5), a);
    ReportUtil.writeToFile(report("a.c", 10, 7), b);

    CodeAnalysisReport read = ReportUtil.readFromFile(a);
    ResultEntry entry = read.getResults().getFaultResult().get(0);
    // A position prints as file:function--(line,offset). An area appends -(line,offset) for its
    // end.
    assertEquals("a.c:main--(3,0)", entry.getWitness().get(0).getOrientation().toString());
    assertEquals("a.c:main--(3,0)-(4,2)", entry.getWitness().get(1).getOrientation().toString());

    String out = new File(tmp.getRoot(), "merged.xml").getPath();
    // Both reports share the target ("/p", "a.c"), so they merge. The fault entries add to 1 + 1 =
    // 2 and the one weakness appears once. The timestamp is the smaller of 20 and 10, and the
    // consumed times sum 5 + 7 = 12.
    ReportUtil.merge(ImmutableList.of(a, b), out);
    CodeAnalysisReport merged = ReportUtil.readFromFile(out);
    assertEquals(2, merged.getResults().getFaultResult().size());
    assertEquals(1, merged.getWeakness().size());
    assertEquals(10, merged.getExecution().getTimestamp());
    assertEquals(12, merged.getExecution().getConsumedTime());
  }

  @Test(expected = ReportMergeException.class)
  public void v1MergeRejectsDistinctTargets() {
    // Targets ("/p", "a.c") and ("/p", "b.c") are not equal, so the merge throws.
    ReportUtil.merge(ImmutableList.of(report("a.c", 1, 1), report("b.c", 1, 1)));
  }

  @Test
  public void reportRoundTripsThroughTestMain() throws Exception {
    File dir = new File("data/test");
    // made records whether this test created the directories, so the cleanup removes them only
    // then.
    boolean made = dir.mkdirs();
    File in = new File(dir, "in.xml");
    File out = new File(dir, "out.xml");
    try {
      Files.write(in.toPath(), ("<report><weaknesses><weakness name='NPD'/></weaknesses>"
          + "<projectPath>/p</projectPath><runningTime>42</runningTime><totalLines>100</totalLines>"
          + "<faultResults><faultResult id='0' severity='ERROR' confidence='MUST' weakness='NPD'>"
          + "<location><position><file>a.c</file><function>main</function>"
          + "<coordinate line='3' offset='1'/></position>"
          + "<supplementation><identifier><name>p</name></identifier></supplementation></location>"
          + "</faultResult></faultResults></report>").getBytes(StandardCharsets.UTF_8));
      // test.Main takes no arguments; the test relies on it reading in.xml and writing out.xml
      // here.
      test.Main.main(new String[0]);
      Report back = ResultUtil.readFromFile(out.getPath());
      // Both files are parsed and compared by their toString, so only parsed content has to match.
      assertEquals(ResultUtil.readFromFile(in.getPath()).toString(), back.toString());
      assertEquals("/p", back.getProjectPath());
      assertEquals(42, back.getRunningTime());
      assertEquals("a.c:main--(3,1)",
          back.getFaultResults().get(0).getWitness().get(0).getOrientation().toString());
    } finally {
      in.delete();
      out.delete();
      if (made) {
        dir.delete();
        // Also removes data, the parent. File.delete fails without an exception when a directory
        // is not empty.
        dir.getParentFile().delete();
      }
    }
  }
}
