/*
 * Hosts configurable checkers as one component of a composite analysis. The constructor reads the
 * option list and creates one checker per name by reflection. The transfer relation then hands
 * every checker the sibling states: before the edge in getAbstractSuccessorsForEdge, and after it
 * in strengthen. Its own state is a single shared constant, and its domain relates any two states,
 * so this component never tells paths apart.
 */
package cn.edu.valtarix.tsmart.cpa.checker;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.DefaultAbstractState;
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

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Runs the checkers named by cpa.checker.checkers inside a composite CPA: preEdge with the sibling
 * states before each edge, postEdge (while strengthening) with the sibling successors. Its own
 * state carries nothing and never stops the analysis.
 */
@Options(prefix = "cpa.checker")
public class CheckerCPA implements ConfigurableProgramAnalysis {

    public static CPAFactory factory() {
        return AutomaticCPAFactory.forType(CheckerCPA.class);
    }

    /**
     * The default is empty. With no names, no checker runs and the transfer relation only passes
     * the constant state on.
     */
    @Option(name = "checkers",
            description = "checkers to run (simple names in cpa.checker.instance, or full class names)")
    private List<String> checkerNames = ImmutableList.of();

    /**
     * The only state this component ever produces, used both initially and as every successor.
     */
    private static final AbstractState STATE = new DefaultAbstractState() {
        @Override
        public String toString() {
            return "CheckerState";
        }
    };

    /**
     * Every pair of states is related, and join keeps the reached state. This component therefore
     * never keeps a state apart, and coverage is decided by the other components.
     */
    private static final AbstractDomain DOMAIN = new AbstractDomain() {
        @Override
        public AbstractState join(AbstractState pState1, AbstractState pState2) {
            return pState2;
        }

        @Override
        public boolean isLessOrEqual(AbstractState pNewState, AbstractState pReachedState) {
            return true;
        }
    };

    /**
     * Filled once in the constructor, in the order the names are given. The checkers run in that
     * order on each edge.
     */
    private final List<AbstractChecker> checkers = Lists.newArrayList();
    private final TransferRelation transferRelation = new SingleEdgeTransferRelation() {
        @Override
        public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(AbstractState pState,
                List<AbstractState> pOtherStates, Precision pPrecision, CFAEdge pCfaEdge) {
            // In the composite, pOtherStates are the sibling components' states before the edge,
            // so every checker sees the situation before any component has moved.
            for (AbstractChecker checker : checkers) {
                checker.preEdge(pOtherStates, pCfaEdge);
            }
            // There is always exactly one successor, so this component never cuts off a path.
            return Collections.singletonList(STATE);
        }

        @Override
        public Collection<? extends AbstractState> strengthen(AbstractState pState, List<AbstractState> pOtherStates,
                CFAEdge pCfaEdge, Precision pPrecision) {
            // In the composite's strengthen step, pOtherStates are the siblings' successors.
            // Components with a lower index have already been strengthened; components with a
            // higher index have not.
            for (AbstractChecker checker : checkers) {
                checker.postEdge(pOtherStates, pCfaEdge);
            }
            // null tells the composite to keep this component's state as it is.
            return null;
        }
    };

    public CheckerCPA(Configuration configuration) throws InvalidConfigurationException {
        // The options must be injected first, because the loop below reads checkerNames.
        configuration.inject(this);
        for (String name : checkerNames) {
            // A name with no dot is taken as a simple class name in the instance subpackage of
            // this package. For example, Foo becomes
            // cn.edu.valtarix.tsmart.cpa.checker.instance.Foo.
            String full = name.contains(".") ? name : AbstractChecker.class.getPackage().getName() + ".instance." + name;
            try {
                // Each checker class needs a public no-argument constructor. A class that is not
                // an AbstractChecker fails at asSubclass.
                checkers.add(Class.forName(full).asSubclass(AbstractChecker.class).getConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A missing class, a missing constructor, a throwing constructor or a wrong type
                // each becomes a configuration error naming the checker. Construction stops at the
                // first bad name.
                throw new InvalidConfigurationException("Cannot create checker " + name + ": " + e, e);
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
        return new StopSepOperator(DOMAIN);
    }

    @Override
    public PrecisionAdjustment getPrecisionAdjustment() {
        return StaticPrecisionAdjustment.getInstance();
    }

    @Override
    public AbstractState getInitialState(CFANode pNode, boolean withGlobals, StateSpacePartition pPartition) {
        // This is the same shared constant that every transfer returns.
        return STATE;
    }

    @Override
    public Precision getInitialPrecision(CFANode pNode, StateSpacePartition pPartition) {
        return SingletonPrecision.getInstance();
    }
}
