/*
 * Holds one outside tool's finding: the weakness and message are fixed at construction, and trace
 * locations are added later through addHint, kept in call order.
 */
package cn.edu.valtarix.tsmart.report.external;

import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Location;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A finding reported by an outside tool, with the locations of its trace as hints.
 */
public class ExternalResult {

  private final Weakness weakness;
  private final String message;
  private final List<Location> hints = Lists.newArrayList();

  public ExternalResult(Weakness pWeakness, String pMessage) {
    weakness = pWeakness;
    message = pMessage;
  }

  public void addHint(Location location) {
    hints.add(location);
  }

  public Weakness getWeakness() {
    return weakness;
  }

  public String getMessage() {
    return message;
  }

  public List<Location> getHints() {
    return hints;
  }

  @Override
  public String toString() {
    // Appends the hint list in its bracketed list form after the weakness and message.
    return weakness + ": " + message + " " + hints;
  }
}
