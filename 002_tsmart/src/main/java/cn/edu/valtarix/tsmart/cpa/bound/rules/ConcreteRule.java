/*
 * Stops an intraprocedural edge whose two endpoints are not in the same loop, while the innermost
 * loop state on the bound state's stack is CONCRETE. This keeps concrete exploration inside its
 * loop.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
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

public class ConcreteRule extends AbstractRule implements BoundRule {

  public ConcreteRule(Configuration configuration) {
    super(configuration);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    BoundState boundState = AbstractStates.extractStateByType(pCurrentState, BoundState.class);
    // The current state must contain a bound state component, or checkNotNull throws.
    Preconditions.checkNotNull(boundState);
    CFANode pred = pCfaEdge.getPredecessor();
    CFANode succ = pCfaEdge.getSuccessor();
    BoundState.LoopState peek = boundState.getLoopState().peek();
    // Call and return edges are exempt, so a call made from inside the loop still proceeds. For
    // example, under CONCRETE an ordinary edge from a loop-body node to the node after the loop
    // returns true.
    if (peek == BoundState.LoopState.CONCRETE
        && !CFAUtils.isInterProcEdge(pCfaEdge)
        && !CFAUtils.isInSameLoop(pred, succ)) {
      return true;
    }
    return false;
  }
}
