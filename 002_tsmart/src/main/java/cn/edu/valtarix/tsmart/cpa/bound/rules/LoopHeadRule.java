/*
 * Bounds loop unrolling by stopping an edge into a loop head once that head's counter equals the
 * configured maximum. The counter comes from the top map of the bound state's count stack. The
 * rule applies only while the innermost loop state is ENTERING or CONCRETE.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.collect.PersistentMap;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.bound.BoundRule;
import cn.edu.valtarix.tsmart.cpa.bound.BoundState;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;

import java.util.List;

@Options(prefix="cpa.bound")
public class LoopHeadRule extends AbstractRule implements BoundRule {

  /**
   * Injected as cpa.bound.maxIteration and compared against each loop head's long counter.
   */
  @Option(description="loop bound threshold")
  private long maxIteration = 1;

  public LoopHeadRule(Configuration configuration) throws InvalidConfigurationException {
    super(configuration);
    configuration.inject(this);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    BoundState boundState = AbstractStates.extractStateByType(pCurrentState, BoundState.class);
    Preconditions.checkNotNull(boundState);
    BoundState.LoopState loopState = boundState.getLoopState().peek();
    CFANode succ = pCfaEdge.getSuccessor();
    // Counts belong to the innermost frame of the count stack, and a loop head without an entry in
    // that map is never stopped.
    PersistentMap<CFANode, Long> loopHeadCount = boundState.getLoopHeadCount().peek();
    if ((loopState == BoundState.LoopState.ENTERING || loopState == BoundState.LoopState.CONCRETE)
        && CFAUtils.isLoopHead(succ) && loopHeadCount.containsKey(succ)) {
      long count = loopHeadCount.get(succ);
      // With maxIteration 2: a count of 1 continues, 2 stops the edge, and 3 throws
      // IllegalStateException.
      if (count == maxIteration)
      {
        return true;
      }
      if (count > maxIteration)
      {
        throw new IllegalStateException("Current iteration > maxIteration");
      }
    }
    return false;
  }
}
