/*
 * Lists the kinds of weakness a report can name, each with a display description. Entries built
 * with a number carry it as a CWE identifier. The last six use the one-argument constructor and
 * have an absent identifier, so callers must check the Optional before reading it.
 */
package cn.edu.valtarix.tsmart.report.weakness;

import com.google.common.base.Optional;

public enum Weakness {
  CWE_121(
      121, "Stack-based Buffer Overflow"),
  CWE_122(
      122, "Heap-based Buffer Overflow"),
  CWE_124(
      124, "Buffer Underflow"),
  CWE_126(
      126, "Buffer Over-read"),
  CWE_127(
      127, "Buffer Under-read"),
  CWE_190(
      190, "Integer Overflow"),
  CWE_191(
      191, "Integer Underflow"),
  CWE_195(
      195, "Signed to Unsigned Conversion Error"),
  CWE_196(
      196, "Unsigned to Signed Conversion Error"),
  CWE_369(
      369, "Divide By Zero"),
  CWE_401(
      401, "Memory Leak"),
  CWE_404(
      404, "Improper Resource Shutdown or Release"),
  CWE_415(
      415, "Double Free"),
  CWE_416(
      416, "Use After Free"),
  CWE_457(
      457, "Use of Uninitialized Variable"),
  CWE_476(
      476, "Null Pointer Dereference"),
  CWE_561(
      561, "Dead Code"),
  CWE_562(
      562, "Return of Stack Variable Address"),
  CWE_563(
      563, "Assignment to Variable without Use"),
  CWE_570(
      570, "Expression Always False"),
  CWE_571(
      571, "Expression Always True"),
  CWE_590(
      590, "Free of Memory not on the Heap"),
  CWE_690(
      690, "Unchecked Return Value to Null Pointer Dereference"),
  CWE_761(
      761, "Free of Pointer not at Start of Buffer"),
  CWE_775(
      775, "Missing Release of File Descriptor or Handle"),
  /**
   * From here on no number is stored, and getCweId returns an absent value.
   */
  INVALID_FREE("Invalid Free"),
  INVALID_READ("Invalid Read"),
  INVALID_WRITE("Invalid Write"),
  ASSERTION_FAILURE("Assertion Failed"),
  UNDEFINED_BEHAVIOR("Undefined Behavior"),
  MISC("MISC");

  /**
   * Absent for entries without a number, but never null.
   */
  private final Optional<Integer> cweId;
  private final String description;

  Weakness(String desc) {
    this.cweId = Optional.absent();
    this.description = desc;
  }

  /**
   * The number passed becomes the identifier; for example, CWE_369 yields an Optional holding 369.
   */
  Weakness(int cweId, String desc) {
    this.cweId = Optional.of(cweId);
    this.description = desc;
  }

  public Optional<Integer> getCweId() {
    return cweId;
  }

  public String getDescription() {
    return description;
  }
}
