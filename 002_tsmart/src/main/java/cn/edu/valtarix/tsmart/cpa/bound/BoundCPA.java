/*
 * Limits path exploration with a configurable list of rules and keeps per-path call frames and
 * loop-head counts in a BoundState. The constructor reads option cpa.bound.rules and creates each
 * rule by reflection. The transfer relation first asks every rule whether the edge must be cut.
 * Only if none does, it derives the successor by pushing or popping a frame and counting loop-head
 * arrivals. Because the domain orders states by equality, stop-sep stops only a state equal to one
 * already reached.
 */
package cn.edu.valtarix.tsmart.cpa.bound;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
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
import cn.edu.valtarix.tsmart.cpa.bound.rules.DepthRule;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Bounds the exploration by rules (option cpa.bound.rules, class names in cpa.bound.rules): an
 * edge gives no successor as soon as one rule says stop. Otherwise a call edge opens a new frame
 * in the BoundState, a return edge closes it, and reaching a loop head counts one arrival. Needs
 * the call-stack CPA beside it in the composite CPA.
 */
@Options(prefix = "cpa.bound")
public class BoundCPA implements ConfigurableProgramAnalysis {

  /**
   * Prefix for rule names given without a package.
   */
  private static final String RULE_PACKAGE = "cn.edu.valtarix.tsmart.cpa.bound.rules.";

  /**
   * The default names carry no package, so they resolve against RULE_PACKAGE.
   */
  @Option(secure = true, name = "rules", description = "the bound rules, comma separated")
  private String ruleNames = "DepthRule, LoopHeadRule, RecursiveRule";

  /**
   * Fixed once in the constructor, in the order the option lists the rules.
   */
  private final ImmutableList<BoundRule> rules;

  /**
   * Shared by all instances because it holds no state.
   */
  private static final AbstractDomain DOMAIN = new AbstractDomain() {
    @Override
    public AbstractState join(AbstractState state1, AbstractState state2) {
      // Only equal states can be joined, and the result is the second argument.
      if (state1.equals(state2)) {
        return state2;
      }
      throw new UnsupportedOperationException("Bound states are not joined");
    }

    @Override
    public boolean isLessOrEqual(AbstractState newState, AbstractState reachedState) {
      // Less-or-equal is plain equality, so states that differ in frames or loop counts never
      // cover each other.
      return newState.equals(reachedState);
    }
  };

  private final TransferRelation transferRelation = new SingleEdgeTransferRelation() {
    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
        AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge edge) {
      // Rules are asked in option order, and the first that says stop ends the check: later rules
      // are not consulted and no successor is produced.
      for (BoundRule rule : rules) {
        if (rule.shouldStop(state, otherStates, precision, edge)) {
          return Collections.emptyList();
        }
      }
      // Derivation starts from the current state; BoundState operations return new objects, so the
      // input state is not changed.
      BoundState successor = (BoundState) state;
      switch (edge.getEdgeType()) {
        case FUNCTION_CALL_EDGE:
          successor = successor.enterFunction();
          break;
        case FUNCTION_RETURN_EDGE:
          // At the outermost frame leaveFunction returns the state unchanged.
          successor = successor.leaveFunction();
          break;
        default:
          break;
      }
      // Counted after the frame change, so after a call the arrival is counted in the callee's new
      // frame. For example, counts {L=2} in the innermost frame and an edge into L give {L=3}; a
      // first arrival stores 1.
      if (CFAUtils.isLoopHead(edge.getSuccessor())) {
        successor = successor.countLoopHead(edge.getSuccessor());
      }
      return Collections.singletonList(successor);
    }

    @Override
    public Collection<? extends AbstractState> strengthen(
        AbstractState state, List<AbstractState> otherStates, CFAEdge edge, Precision precision) {
      return null;
    }
  };

  /**
   * Reached through CPABuilder's reflective factory() lookup.
   */
  public static CPAFactory factory() {
    return AutomaticCPAFactory.forType(BoundCPA.class);
  }

  public BoundCPA(Configuration config) throws InvalidConfigurationException {
    // Injection sets ruleNames before it is split below.
    config.inject(this);
    ImmutableList.Builder<BoundRule> builder = ImmutableList.builder();
    // Entries are trimmed and empty ones dropped, so "DepthRule, , LoopHeadRule" yields two rules.
    for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(ruleNames)) {
      builder.add(createRule(name, config));
    }
    rules = builder.build();
  }

  private static BoundRule createRule(String name, Configuration config)
      throws InvalidConfigurationException {
    Class<?> cls;
    try {
      // A name containing a dot is taken as a full class name; otherwise DepthRule becomes
      // cn.edu.valtarix.tsmart.cpa.bound.rules.DepthRule.
      cls = Class.forName(name.contains(".") ? name : RULE_PACKAGE + name);
    } catch (ClassNotFoundException e) {
      throw new InvalidConfigurationException("Option cpa.bound.rules names unknown rule " + name);
    }
    if (!BoundRule.class.isAssignableFrom(cls)) {
      throw new InvalidConfigurationException("Option cpa.bound.rules names " + name + ", which is not a bound rule");
    }
    try {
      // The rule class needs a public constructor taking a Configuration.
      return (BoundRule) cls.getConstructor(Configuration.class).newInstance(config);
    } catch (InvocationTargetException e) {
      // A configuration error raised inside the rule's constructor is rethrown as is, keeping its
      // own message.
      if (e.getCause() instanceof InvalidConfigurationException) {
        throw (InvalidConfigurationException) e.getCause();
      }
      throw new InvalidConfigurationException("Cannot create bound rule " + name + ": " + e.getCause());
    } catch (ReflectiveOperationException e) {
      // Other reflective failures, such as a missing constructor, an abstract class or no access,
      // become configuration errors.
      throw new InvalidConfigurationException("Cannot create bound rule " + name + ": " + e);
    }
  }

  /**
   * Sets the call depth limit of the depth rules.
   */
  public void setMaxDepth(long depth) {
    // Rules other than DepthRule are left as they are, so with no DepthRule configured the call
    // has no effect.
    for (BoundRule rule : rules) {
      if (rule instanceof DepthRule) {
        ((DepthRule) rule).setDepth(depth);
      }
    }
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
    // Builds a new operator on each call, each one on the shared DOMAIN.
    return new StopSepOperator(DOMAIN);
  }

  @Override
  public PrecisionAdjustment getPrecisionAdjustment() {
    return StaticPrecisionAdjustment.getInstance();
  }

  @Override
  public AbstractState getInitialState(CFANode node, boolean withGlobals, StateSpacePartition partition) {
    // One outer frame in ENTERING state with no loop heads counted, whatever the start node.
    return new BoundState();
  }

  @Override
  public Precision getInitialPrecision(CFANode node, StateSpacePartition partition) {
    return SingletonPrecision.getInstance();
  }
}
