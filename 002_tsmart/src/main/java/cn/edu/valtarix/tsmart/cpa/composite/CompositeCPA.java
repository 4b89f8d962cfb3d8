/*
 * Combines several component CPAs into one product analysis whose states and precisions are lists
 * indexed like the component list. Each operator works through the components by position. join
 * and isLessOrEqual go component by component. stop looks for one reached state that covers the
 * new state in every component. The initial state and precision collect each component's own. The
 * transfer relations are gathered once, at construction, into a CompositeTransferRelation.
 */
package cn.edu.valtarix.tsmart.cpa.composite;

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
 * The product of several CPAs (option CompositeCPA.cpas). States are never merged; a state is
 * covered by a reached state when every component's stop operator says so.
 */
public class CompositeCPA implements ConfigurableProgramAnalysis, WrapperCPA {

  /**
   * Index i here matches index i of every CompositeState and CompositePrecision. Reordering the
   * components changes which state each one receives.
   */
  private final ImmutableList<ConfigurableProgramAnalysis> cpas;
  private final CompositeTransferRelation transferRelation;

  private final AbstractDomain domain = new AbstractDomain() {
    @Override
    public AbstractState join(AbstractState state1, AbstractState state2)
        throws CPAException, InterruptedException {
      List<AbstractState> joined = Lists.newArrayList();
      for (int i = 0; i < cpas.size(); i++) {
        // Joins component by component. A component whose join throws, as CallStackCPA's does for
        // different stacks, makes the whole join fail.
        joined.add(cpas.get(i).getAbstractDomain().join(
            ((CompositeState) state1).get(i), ((CompositeState) state2).get(i)));
      }
      // The result is always a new object, even when every component returned its second argument.
      return new CompositeState(joined);
    }

    @Override
    public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState)
        throws CPAException, InterruptedException {
      // Returns false at the first component that does not cover; all components must agree.
      for (int i = 0; i < cpas.size(); i++) {
        if (!cpas.get(i).getAbstractDomain().isLessOrEqual(
            ((CompositeState) newState).get(i), ((CompositeState) reachedState).get(i))) {
          return false;
        }
      }
      return true;
    }
  };

  private final StopOperator stopOperator = new StopOperator() {
    @Override
    public boolean stop(AbstractState state, Collection<AbstractState> reached, Precision precision)
        throws CPAException, InterruptedException {
      CompositeState composite = (CompositeState) state;
      // A single reached state must cover the new state in all components. Coverage split across
      // different reached states does not count. Example: if r1 covers only component 0 and r2
      // covers only component 1, the result is false.
      for (AbstractState r : reached) {
        CompositeState reachedComposite = (CompositeState) r;
        boolean covered = true;
        for (int i = 0; i < cpas.size() && covered; i++) {
          // Each component's stop operator is asked about one reached component at a time, with
          // that component's own precision. The inner loop ends at the first component that says
          // no.
          covered = cpas.get(i).getStopOperator().stop(
              composite.get(i),
              Collections.singleton(reachedComposite.get(i)),
              ((CompositePrecision) precision).get(i));
        }
        if (covered) {
          return true;
        }
      }
      return false;
    }
  };

  public static CPAFactory factory() {
    return AutomaticCPAFactory.forType(CompositeCPA.class);
  }

  public CompositeCPA(List<ConfigurableProgramAnalysis> cpas) {
    // Copied, so the component order cannot change after construction.
    this.cpas = ImmutableList.copyOf(cpas);
    List<TransferRelation> transferRelations = Lists.newArrayList();
    for (ConfigurableProgramAnalysis cpa : cpas) {
      // getTransferRelation is called only once per component, here. A component must already
      // return its working relation at this point.
      transferRelations.add(cpa.getTransferRelation());
    }
    this.transferRelation = new CompositeTransferRelation(transferRelations);
  }

  @Override
  public Iterable<ConfigurableProgramAnalysis> getWrappedCPAs() {
    return cpas;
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
    List<AbstractState> states = Lists.newArrayList();
    for (ConfigurableProgramAnalysis cpa : cpas) {
      // Each component builds its own initial state from the same node, in component order.
      states.add(cpa.getInitialState(node, withGlobals, partition));
    }
    return new CompositeState(states);
  }

  @Override
  public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
    List<Precision> precisions = Lists.newArrayList();
    for (ConfigurableProgramAnalysis cpa : cpas) {
      precisions.add(cpa.getInitialPrecision(node, partition));
    }
    return new CompositePrecision(precisions);
  }
}
