/*
 * Stops a function call whose callee name already appears in any frame of the call stack. This
 * cuts direct and indirect recursion at the first repeated call.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionCallEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.bound.BoundRule;
import cn.edu.valtarix.tsmart.cpa.callstack.CallStackState;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;

import java.util.List;

public class RecursiveRule extends AbstractRule implements BoundRule {

  public RecursiveRule(Configuration configuration) {
    super(configuration);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    CallStackState callStackState = AbstractStates.extractStateByType(pOtherStates, CallStackState.class);
    // The call-stack state is found among the other components and checked before the edge type,
    // so a missing one throws even on non-call edges.
    Preconditions.checkNotNull(callStackState);
    if (pCfaEdge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE) {
      // The loop walks from the current frame outward via getPreviousState, comparing names as
      // strings. With the stack main, f, g and a call to f, it matches one frame below g and
      // stops.
      FunctionCallEdge callEdge = (FunctionCallEdge) pCfaEdge;
      while (callStackState != null) {
        if (callEdge.getCalledFunction().getName().equals(callStackState.getCurrentFunction())) {
          return true;
        }
        callStackState = callStackState.getPreviousState();
      }
    }
    return false;
  }

}
