/*
 * Advances the summary bound state along one edge. A successor outside every large loop keeps the
 * same state. Each visit to a node in a large loop increments that node's count in a fresh copy of
 * the map, and the path is dropped once a count would exceed the cap. The input state's map is not
 * modified here.
 */
package cn.edu.valtarix.tsmart.cpa.bound.summary;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.exceptions.CPATransferException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class SummaryBoundTransferRelation extends SingleEdgeTransferRelation {
  private final long loopSize;
  /**
   * The visit cap per node is fixed and, unlike loopSize, is not configurable.
   */
  private final int limit = 2;

  public SummaryBoundTransferRelation(long loopSize) {
    this.loopSize = loopSize;
  }

  @Override
  public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge)
      throws CPAException, InterruptedException {
    SummaryBoundState summaryBoundState = AbstractStates.extractStateByType(pCurrentState, SummaryBoundState.class);
    Preconditions.checkNotNull(summaryBoundState);
    CFANode nextNode = pCfaEdge.getSuccessor();
    if (!CFAUtils.isNodeInLoopSizeGreaterThan(nextNode, loopSize)) {
      // Returning the same object carries counts from earlier large-loop nodes forward unchanged.
      return Collections.singleton(summaryBoundState);
    } else {
      // A copy, so the counts of one successor don't reach the predecessor or its other successors.
      Map<CFANode, Integer> nodeCountMap = new HashMap<>(summaryBoundState.getNodeCountMap());
      // A node seen for the first time gets 1, then 2. The third visit computes 3, which exceeds
      // 2, so an empty collection is returned and the path ends.
      Integer count = nodeCountMap.get(nextNode);
      if (count == null) {
        count = 0;
      }
      count += 1;
      if (count > limit) {
        return Collections.emptyList();
      } else {
        nodeCountMap.put(nextNode, count);
        return Collections.singleton(new SummaryBoundState(nodeCountMap));
      }
    }
  }

  @Override
  public Collection<? extends AbstractState> strengthen(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      @Nullable CFAEdge pCfaEdge,
      Precision pPrecision)
      throws CPATransferException, InterruptedException {
    return null;
  }
}
