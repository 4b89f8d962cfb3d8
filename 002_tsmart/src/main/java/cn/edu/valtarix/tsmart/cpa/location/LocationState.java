/*
 * Holds the CFA node an analysis state sits at. Equality and hashing go by that node alone, so two
 * states at one node are interchangeable in reached sets and maps.
 */
package cn.edu.valtarix.tsmart.cpa.location;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;

/**
 * The CFA node a state is at.
 */
public class LocationState implements AbstractState, Graphable {

  private final CFANode location;

  public LocationState(CFANode location) {
    this.location = location;
  }

  public CFANode getLocationNode() {
    return location;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocationState && ((LocationState) o).location.equals(location);
  }

  @Override
  public int hashCode() {
    return location.hashCode();
  }

  @Override
  public String toString() {
    // A node in main prints as "main:" followed by the node's own text; the dot label reuses this
    // string.
    return location.getFunctionName() + ":" + location;
  }

  @Override
  public String toDotLabel() {
    return toString();
  }

  @Override
  public boolean shouldBeHighlighted() {
    return false;
  }
}
