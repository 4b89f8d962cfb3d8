/*
 * Holds the per-node visit counts that the summary bound transfer relation produces, and renders
 * them as a DOT label for graph output.
 */
package cn.edu.valtarix.tsmart.cpa.bound.summary;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;

import com.google.common.base.Joiner;

import java.util.Map;

public class SummaryBoundState implements AbstractState, Graphable, DotRecordLabelGenerator {
  // visit count of each node that lies in a loop larger than the configured size
  private Map<CFANode, Integer> nodeCountMap;

  public SummaryBoundState(Map<CFANode, Integer> nodeCountMap) {
    // Stores the given map without copying, so callers must not change it afterwards. The transfer
    // relation hands each new state its own fresh copy.
    this.nodeCountMap = nodeCountMap;
  }

  public Map<CFANode, Integer> getNodeCountMap() {
    return nodeCountMap;
  }

  @Override
  public String toDotRecordLabel() {
    // Prints a title line, then one node=count pair per line, in the map's iteration order.
    return String.format("SummaryBoundState\n%s\n",
        Joiner.on("\n").withKeyValueSeparator("=").join(nodeCountMap));
  }

  @Override
  public String toDotLabel() {
    return toDotRecordLabel();
  }

  @Override
  public boolean shouldBeHighlighted() {
    return false;
  }
}
