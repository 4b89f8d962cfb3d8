package cn.edu.valtarix.tsmart.cpa.bound;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;

import java.util.List;

/**
 * One bound of the exploration: says whether an edge must not be taken from a state.
 */
public interface BoundRule {

  /**
   * @param pCurrentState the BoundState before the edge
   * @param pOtherStates the states of the sibling CPAs before the edge
   */
  boolean shouldStop(
      AbstractState pCurrentState,
      List<AbstractState> pOtherStates,
      Precision pPrecision,
      CFAEdge pCfaEdge);
}
