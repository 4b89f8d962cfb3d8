/*
 * Stops every function call edge whose source node lies inside a loop. It decides from the CFA
 * structure alone and ignores all analysis states.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;

import java.util.List;

public class CallInLoopRule extends AbstractRule {

  public CallInLoopRule(Configuration configuration) {
    super(configuration);
  }

  @Override
  public boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge) {
    // Loop membership is checked on the node the call leaves from, not on the callee's entry node.
    CFANode currentNode = pCfaEdge.getPredecessor();
    return CFAUtils.isNodeInLoop(currentNode)
        && pCfaEdge.getEdgeType() == CFAEdgeType.FUNCTION_CALL_EDGE;
  }

}
