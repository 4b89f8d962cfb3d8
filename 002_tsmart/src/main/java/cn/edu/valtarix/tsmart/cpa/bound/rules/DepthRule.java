/*
 * Bounds interprocedural unrolling by the call-stack depth, which it reads from the call-stack
 * state among the other components. The limit comes from the option cpa.bound.maxDepth, and the
 * setter can also change it.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.bound.BoundRule;
import cn.edu.valtarix.tsmart.cpa.callstack.CallStackState;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * unrolls function call until its depth reaches <b>maxDepth</b>
 * - below <b>maxDepth</b>, summary edges are trimmed
 * - at <b>maxDepth</b>, further function calls are trimmed
 * - beyond <b>maxDepth</b>, an exception is thrown
 */
@Options(prefix="cpa.bound")
public class DepthRule extends AbstractRule implements BoundRule {

  /**
   * The int depth of the call stack is widened to long for every comparison against this field.
   */
  @Option(name="maxDepth",
      description="function call stack depth threshold")
  private long depth = 1;

  public DepthRule(Configuration configuration) throws InvalidConfigurationException {
    super(configuration);
    // Runs after the super constructor and replaces the default of 1 whenever the option is set.
    // Invalid values raise InvalidConfigurationException.
    configuration.inject(this);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    // Taken from the other components rather than the current state, and checked before the edge
    // type, so a missing call-stack state fails even on ordinary edges.
    CallStackState callStackState = AbstractStates.extractStateByType(pOtherStates, CallStackState.class);
    Preconditions.checkNotNull(callStackState, "BoundCPA should be used with CallStackCPA");
    int currentDepth = callStackState.getDepth();
    // With depth 2: at depth 2 a call edge stops. At depth 1 a summary edge stops, so the call is
    // followed instead. At depth 2 a summary edge falls through and returns false.
    if (currentDepth == depth && pCfaEdge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE) {
      return true;
    }
    if (currentDepth > depth) {
      throw new IllegalStateException("Current depth > maxDepth");
    }
    if (currentDepth < depth && pCfaEdge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE) {
      return true;
    }
    return false;
  }

  /**
   * Changes the limit used by later checks, with no validation, and bypasses the injected option.
   */
  public void setDepth(long depth) {
    this.depth = depth;
  }

  public long getDepth() {
    return depth;
  }
}
