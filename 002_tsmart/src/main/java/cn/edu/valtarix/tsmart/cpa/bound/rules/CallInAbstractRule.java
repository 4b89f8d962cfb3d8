/*
 * Stops a function call edge whenever the loop state at the top of the bound state's loop-state
 * stack is ABSTRACT. Edges of every other type pass this rule.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.bound.BoundRule;
import cn.edu.valtarix.tsmart.cpa.bound.BoundState;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;

import java.util.List;

public class CallInAbstractRule extends AbstractRule implements BoundRule {

  public CallInAbstractRule(Configuration configuration) {
    super(configuration);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    BoundState boundState = AbstractStates.extractStateByType(pCurrentState, BoundState.class);
    // The bound state must be a component of the current state, or checkNotNull throws a
    // NullPointerException.
    Preconditions.checkNotNull(boundState);
    // Only the entry returned by peek counts, so an ABSTRACT entry further down the stack does not
    // stop a call.
    return boundState.getLoopState().peek() == BoundState.LoopState.ABSTRACT
        && pCfaEdge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE;
  }

}
