/*
 * Runs the interface-misuse checker end to end on a C program whose lines carry markers. A spec
 * file lists the rules to check, and the checker runs through its main entry point. Each bug in
 * the YAML result is reduced to a kind and the program lines of its bad sites. Those pairs are
 * compared with pairs derived from the markers. The comparison checks both that every misuse is
 * found and that the correct uses stay unreported.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.TestFiles;
import cn.edu.valtarix.tsmart.TsmartCheckerMain;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IMCheckerJobTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // "//KIND" marks a misuse of that kind, "//ok" a correct use.
  private static final List<String> PROGRAM = Arrays.asList(
      "#include <stdio.h>",
      "#include <stdlib.h>",
      "#include <string.h>",
      "int good_alloc(void) {",
      "  int *p = malloc(4); //ok",
      "  if (p == NULL) return -1;",
      "  free(p);",
      "  return 0;",
      "}",
      "int bad_alloc(void) {",
      "  int *p = malloc(4); //IRM",
      "  *p = 2;",
      "  free(p);",
      "  return 0;",
      "}",
      "int wrong_check(void) {",
      "  char *p = malloc(8); //IRC",
      "  if (p == (char *) -1) return -1;",
      "  free(p);",
      "  free(p);",
      "  return 0;",
      "}",
      "int good_file(const char *n) {",
      "  FILE *f = fopen(n, \"r\"); //ok",
      "  if (f == NULL) return -1;",
      "  fclose(f);",
      "  return 0;",
      "}",
      "int leak_file(const char *n) {",
      "  FILE *f = fopen(n, \"r\"); //ICS",
      "  if (f == NULL) return -1;",
      "  return fgetc(f);",
      "}",
      "int unchecked_close(const char *n) {",
      "  FILE *f = fopen(n, \"r\"); //ICC",
      "  fclose(f);",
      "  return 0;",
      "}",
      "void copy(const char *s) {",
      "  char buf[8];",
      "  strncpy(buf, s, 8); //ok",
      "  strncpy(buf, s, 16); //IPC",
      "  puts(buf);",
      "}",
      "char *make(void) {",
      "  return malloc(4); //ok",
      "}",
      "void copy_n(const char *s, int n) {",
      "  char b[8];",
      "  if (n < 8) strncpy(b, s, n); //ok",
      "  if (n > 9) puts(s);",
      "}",
      "void copy_le(const char *s, int n) {",
      "  char b8[8];",
      "  if (n <= 16) strncpy(b8, s, n); //IPC after n <= 16",
      "}",
      "void copy_lt9(const char *s, int n) {",
      "  char d8[8];",
      "  if (n < 9) strncpy(d8, s, n); //ok: n < 9 leaves n at most 8",
      "}",
      "void copy_le9(const char *s, int n) {",
      "  char e8[8];",
      "  if (n <= 9) strncpy(e8, s, n); //IPC after n <= 9",
      "}",
      "int loop_free(int n) {",
      "  int i = 0;",
      "  char *p;",
      "  while (1) {",
      "    p = malloc(8); //ok: a path leaving from the body passes it once, so one free",
      "    if (!p) return -1;",
      "    free(p);",
      "    i++;",
      "    if (i >= n) return 0;",
      "  }",
      "}");

  /**
   * Returns the 1-based line of the first program line ending in "//" plus the marker. The match
   * is on the exact suffix, so "IPC" finds only the line ending in plain //IPC, not the "IPC after
   * ..." lines. An unknown marker fails the test with that marker as the message.
   */
  private int lineOf(String marker) {
    for (int i = 0; i < PROGRAM.size(); i++) {
      if (PROGRAM.get(i).endsWith("//" + marker)) {
        return i + 1;
      }
    }
    throw new AssertionError(marker);
  }

  @Test
  public void reportsEachMisuseKindAndNotTheCorrectUses() throws Exception {
    TestFiles.copyConfigs(tmp.getRoot(), "imchecker.properties", "phase/imchecker.config",
        "analysis/imchecker.properties");
    File program = tmp.newFile("prog.c");
    Files.write(program.toPath(), PROGRAM, StandardCharsets.UTF_8);
    File spec = tmp.newFile("spec.txt");
    // One rule per line: a kind, a target function and an optional condition. The last rule names
    // a function the program never calls, and no report comes from it.
    Files.write(spec.toPath(), Arrays.asList("IPC: strncpy: LEN(arg1) >= arg3", "IRM: malloc",
        "IRC: malloc: arg0 == 0", "ICS: fopen: ENDWITH(fclose: fopen_arg0 == fclose_arg1)",
        "ICC: fopen: arg0 != 0, CALL(fclose: fopen_arg0 == fclose_arg1)",
        "ICR: malloc: CALL(free: malloc_arg0 == free_arg1)", "IRM: never_called"), StandardCharsets.UTF_8);

    // The config path is resolved against --root, where copyConfigs placed the files.
    TsmartCheckerMain.main(new String[] {"--config", "config/imchecker.properties", "--root",
        tmp.getRoot().getPath(), "--spec", spec.getPath(), program.getPath()});

    String result = new String(Files.readAllBytes(new File(tmp.getRoot(), "IMCheckerResult.yaml").toPath()),
        StandardCharsets.UTF_8);
    Multimap<String, Integer> errors = TreeMultimap.create();
    // Splitting on "- Bug:" leaves a leading chunk with no Type, which the check below skips.
    for (String bug : result.split("- Bug:")) {
      Matcher type = Pattern.compile("Type: (\\w+)").matcher(bug);
      if (!type.find()) {
        continue;
      }
      // Only the text before "Good:" is searched, so sites listed as correct uses never count as
      // bugs. Each "- ...prog.c:N" line adds N under the bug's type.
      Matcher site = Pattern.compile("- .*prog\\.c:(\\d+)\\n").matcher(bug.split("Good:")[0]);
      while (site.find()) {
        errors.put(type.group(1), Integer.valueOf(site.group(1)));
      }
    }
    // A TreeMultimap sorts its entries and holds each (kind, line) pair once, so report order and
    // repeated sites do not affect the comparison.
    Multimap<String, Integer> expected = TreeMultimap.create();
    for (String kind : new String[] {"IPC", "IRM", "IRC", "ICS", "ICC"}) {
      expected.put(kind, lineOf(kind));
    }
    // wrong_check frees p twice, so its malloc also breaks the ICR rule that pairs malloc with
    // free.
    expected.put("ICR", lineOf("IRC"));
    // leak_file never calls fclose, so its fopen breaks the ICC rule as well as ICS.
    expected.put("ICC", lineOf("ICS"));
    // n <= 16 and n <= 9 both let n exceed the 8-byte buffers. The n < 9 case in copy_lt9 caps n
    // at 8, so it stays unreported.
    expected.put("IPC", lineOf("IPC after n <= 16"));
    expected.put("IPC", lineOf("IPC after n <= 9"));
    assertEquals(expected, errors);
  }
}
