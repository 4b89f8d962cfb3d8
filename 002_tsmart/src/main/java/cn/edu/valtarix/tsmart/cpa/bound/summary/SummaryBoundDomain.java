/*
 * Abstract domain for summary bound states, whose states map CFA nodes to visit counts. join
 * builds the pointwise maximum of the two maps, and coverage asks for the maps to match exactly.
 */
package cn.edu.valtarix.tsmart.cpa.bound.summary;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Join keeps the higher visit count of each node; a state is covered by one with the same counts.
 */
public class SummaryBoundDomain implements AbstractDomain {

  @Override
  public AbstractState join(AbstractState pState1, AbstractState pState2) {
    // The join starts from a copy of pState2's map, so pState2 itself is never changed. Nodes
    // found only in pState1 are appended after pState2's entries. Example: pState1 {a:1, b:3} and
    // pState2 {a:2} give {a:2, b:3}.
    Map<CFANode, Integer> joined =
        Maps.newLinkedHashMap(((SummaryBoundState) pState2).getNodeCountMap());
    for (Map.Entry<CFANode, Integer> entry : ((SummaryBoundState) pState1).getNodeCountMap().entrySet()) {
      Integer other = joined.get(entry.getKey());
      if (other == null || other < entry.getValue()) {
        joined.put(entry.getKey(), entry.getValue());
      }
    }
    // When pState1 raises no count, the existing pState2 instance is returned rather than an equal
    // copy.
    if (joined.equals(((SummaryBoundState) pState2).getNodeCountMap())) {
      return pState2;
    }
    return new SummaryBoundState(joined);
  }

  @Override
  public boolean isLessOrEqual(AbstractState pNewState, AbstractState pReachedState) {
    // This is plain map equality, not a pointwise at-most. A state with lower counts at some node
    // is therefore not covered.
    return ((SummaryBoundState) pNewState).getNodeCountMap()
        .equals(((SummaryBoundState) pReachedState).getNodeCountMap());
  }
}
