/*
 * Builds an analysis that tracks path conditions as a list of comparisons. The constructor reads
 * the configured limit and hands it to the state class. It then wires the shared domain into a
 * join-based merge and a separate-state stop check. Every run starts from an empty condition list
 * with one fixed precision.
 */
package cn.edu.valtarix.tsmart.cpa.constraints;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeJoinOperator;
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

@Options(prefix = "cpa.constraints")
public class ConstraintsCPA implements ConfigurableProgramAnalysis {
    public static CPAFactory factory() {
        return AutomaticCPAFactory.forType(ConstraintsCPA.class);
    }

    /**
     * Read under the cpa.constraints prefix by the injection in the constructor; 10 is used only
     * when the key is not configured.
     */
    @Option(description = "Max constraints number", name = "maxConstraintsNumber")
    private int maxConNum = 10;

    private final AbstractDomain domain;
    private final TransferRelation transferRelation;
    private final MergeOperator mergeOperator;
    private final StopOperator stopOperator;

    public ConstraintsCPA(Configuration configuration) throws InvalidConfigurationException {
        // Injection has to run first, so that maxConNum holds the configured value before it is
        // passed to the state class below.
        configuration.inject(this);
        domain = ConstraintsDomain.getInstance();
        transferRelation = new ConstraintsTransferRelation();
        // Merging calls the domain's join, which keeps only the conditions that both states share.
        mergeOperator = new MergeJoinOperator(domain);
        // A new state is covered when, for some single reached state, the new state's conditions
        // contain all of that reached state's conditions.
        stopOperator = new StopSepOperator(domain);
        // The limit is a static field, so it applies to all states, and the most recently
        // constructed analysis sets it for every one of them.
        ConstraintsState.setMaxConNum(maxConNum);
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
        return mergeOperator;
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
    public AbstractState getInitialState(CFANode pNode, boolean withGlobals, StateSpacePartition pPartition) {
        // The start state holds no conditions, whatever the node, globals flag or partition.
        return new ConstraintsState();
    }

    @Override
    public Precision getInitialPrecision(CFANode pNode, StateSpacePartition pPartition) {
        return SingletonPrecision.getInstance();
    }

    public int getMaxConNum() {
        return maxConNum;
    }
}
