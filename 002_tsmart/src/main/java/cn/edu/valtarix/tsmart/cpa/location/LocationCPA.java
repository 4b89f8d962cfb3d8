/*
 * Implements the location analysis: each state is one CFA node, and the transfer follows an edge
 * only from the node it leaves. Locations are never merged, because merge-sep keeps states apart.
 * The stop operator covers a state only when an equal node has already been reached, since the
 * domain orders states by equality alone. The initial state is the given node with a singleton
 * precision and a static precision adjustment.
 */
package cn.edu.valtarix.tsmart.cpa.location;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeSepOperator;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.defaults.StaticPrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.defaults.StopSepOperator;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tracks the program location: an edge leads from the state at its predecessor to the state at
 * its successor.
 */
public class LocationCPA implements ConfigurableProgramAnalysis {

  /**
   * The lattice is flat: distinct locations are incomparable, and a join is defined only for equal
   * states.
   */
  private static final AbstractDomain DOMAIN = new AbstractDomain() {
    @Override
    public AbstractState join(AbstractState state1, AbstractState state2) {
      if (state1.equals(state2)) {
        return state2;
      }
      throw new UnsupportedOperationException("Cannot join different locations");
    }

    @Override
    public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState) {
      return newState.equals(reachedState);
    }
  };

  private final TransferRelation transferRelation = new SingleEdgeTransferRelation() {
    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
        AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge edge) {
      // An edge that does not leave this state's node gives no successor; for example, an edge
      // starting at node 5, applied to a state at node 3, yields an empty list.
      if (!edge.getPredecessor().equals(((LocationState) state).getLocationNode())) {
        return Collections.emptyList();
      }
      return Collections.singletonList(new LocationState(edge.getSuccessor()));
    }

    @Override
    public Collection<? extends AbstractState> strengthen(
        AbstractState state, List<AbstractState> otherStates, CFAEdge edge, Precision precision) {
      // Returns null rather than a collection; locations are not strengthened here.
      return null;
    }
  };

  public static CPAFactory factory() {
    // The factory builds from the class itself, which offers only the no-argument constructor.
    return AutomaticCPAFactory.forType(LocationCPA.class);
  }

  public LocationCPA() {
  }

  @Override
  public AbstractDomain getAbstractDomain() {
    return DOMAIN;
  }

  @Override
  public TransferRelation getTransferRelation() {
    return transferRelation;
  }

  @Override
  public MergeOperator getMergeOperator() {
    return MergeSepOperator.getInstance();
  }

  @Override
  public StopOperator getStopOperator() {
    // A new operator is created on each call; it compares states through DOMAIN, so a state stops
    // once an equal location is in the reached set.
    return new StopSepOperator(DOMAIN);
  }

  @Override
  public PrecisionAdjustment getPrecisionAdjustment() {
    return StaticPrecisionAdjustment.getInstance();
  }

  @Override
  public AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition) {
    // The start state is just the given node; withGlobals and the partition play no role.
    return new LocationState(node);
  }

  @Override
  public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
    return SingletonPrecision.getInstance();
  }
}
