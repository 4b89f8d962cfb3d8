/*
 * Adds an abstract reachability graph on top of a single wrapped CPA. Its transfer relation asks
 * the wrapped CPA for successors of the inner state and wraps each in a new ARGState linked to the
 * current one, so the graph grows as a side effect of computing successors. The domain and stop
 * operator unwrap ARG states and defer to the wrapped CPA. Merge never combines states, and
 * precision is passed through unchanged.
 */
package cn.edu.valtarix.tsmart.cpa.arg;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeSepOperator;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.defaults.StaticPrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;
import cn.edu.valtarix.tsmart.core.interfaces.WrapperCPA;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Records the abstract reachability graph over one wrapped CPA (option ARGCPA.cpa): every
 * successor becomes an ARGState child of the state it was computed from. A successor covered by a
 * reached state is marked covered and stays in the graph.
 */
public class ARGCPA implements ConfigurableProgramAnalysis, WrapperCPA {

  /**
   * The only child; every operator below unwraps to it.
   */
  private final ConfigurableProgramAnalysis wrapped;

  /**
   * ARG states are ordered exactly as their inner states are; the graph links play no part.
   */
  private final AbstractDomain domain = new AbstractDomain() {
    @Override
    public AbstractState join(AbstractState state1, AbstractState state2) {
      // Merge-sep is the merge operator, so two ARG states are never combined and the domain
      // offers no join.
      throw new UnsupportedOperationException("ARG states are not joined");
    }

    @Override
    public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState)
        throws CPAException, InterruptedException {
      return wrapped.getAbstractDomain().isLessOrEqual(
          ((ARGState) newState).getWrappedState(), ((ARGState) reachedState).getWrappedState());
    }
  };

  private final TransferRelation transferRelation = new TransferRelation() {
    @Override
    public Collection<? extends AbstractState> getAbstractSuccessors(
        AbstractState state, List<AbstractState> otherStates, Precision precision)
        throws CPAException, InterruptedException {
      // Each call creates fresh ARGState objects, so calling it twice on the same state adds a
      // second set of children to the graph.
      return wrap((ARGState) state, wrapped.getTransferRelation().getAbstractSuccessors(
          ((ARGState) state).getWrappedState(), otherStates, precision));
    }

    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
        AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge edge)
        throws CPAException, InterruptedException {
      // Wraps the successors along one given edge in the same way.
      return wrap((ARGState) state, wrapped.getTransferRelation().getAbstractSuccessorsForEdge(
          ((ARGState) state).getWrappedState(), otherStates, precision, edge));
    }

    @Override
    public Collection<? extends AbstractState> strengthen(
        AbstractState state, List<AbstractState> otherStates, CFAEdge edge, Precision precision) {
      return null;
    }
  };

  /**
   * Checks reached states one at a time against the wrapped stop operator so that the covering
   * state can be recorded.
   */
  private final StopOperator stopOperator = new StopOperator() {
    @Override
    public boolean stop(AbstractState state, Collection<AbstractState> reached, Precision precision)
        throws CPAException, InterruptedException {
      ARGState argState = (ARGState) state;
      for (AbstractState r : reached) {
        ARGState reachedState = (ARGState) r;
        // Covered states are skipped as coverers, and the state itself is skipped so that it
        // cannot cover itself when it is already in the reached set.
        if (reachedState.isCovered() || reachedState == argState) {
          continue;
        }
        if (wrapped.getStopOperator().stop(argState.getWrappedState(),
            Collections.singleton(reachedState.getWrappedState()), precision)) {
          // The first uncovered reached state in iteration order that covers it is recorded, and
          // the state stays in the graph. With an empty reached set the method returns false.
          argState.setCovered(reachedState);
          return true;
        }
      }
      return false;
    }
  };

  /**
   * CPABuilder calls this and hands the wrapped CPA, named by option ARGCPA.cpa, to the factory as
   * a child.
   */
  public static CPAFactory factory() {
    return AutomaticCPAFactory.forType(ARGCPA.class);
  }

  public ARGCPA(ConfigurableProgramAnalysis wrapped) {
    this.wrapped = wrapped;
  }

  /**
   * Keeps the order of the wrapped successors, and each new ARGState adds itself to the parent's
   * children in its constructor. An empty collection yields an empty list.
   */
  private static List<ARGState> wrap(ARGState parent, Collection<? extends AbstractState> successors) {
    List<ARGState> result = Lists.newArrayList();
    for (AbstractState successor : successors) {
      result.add(new ARGState(successor, parent));
    }
    return result;
  }

  @Override
  public Iterable<ConfigurableProgramAnalysis> getWrappedCPAs() {
    return ImmutableList.of(wrapped);
  }

  @Override
  public AbstractDomain getAbstractDomain() {
    return domain;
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
    return stopOperator;
  }

  @Override
  public PrecisionAdjustment getPrecisionAdjustment() {
    return StaticPrecisionAdjustment.getInstance();
  }

  @Override
  public AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition) {
    // The root state has no parent.
    return new ARGState(wrapped.getInitialState(node, withGlobals, partition), null);
  }

  @Override
  public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
    // Precision is not wrapped: the wrapped CPA's precision is used as is, and the transfer
    // relation passes it down unchanged.
    return wrapped.getInitialPrecision(node, partition);
  }
}
