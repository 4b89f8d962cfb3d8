/*
 * Plugin for the value-based framework that tracks ranges of integer values, keyed by access path.
 * An initial state starts either from a state built from the global declarations or from an empty
 * one. Each integer argument of the entry function is then bound to an unconstrained range marked
 * as assumed. Join and the less-or-equal check are passed on to ApRangeState, and merging and
 * stopping use the join and separate operators.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.aprange;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.GlobalDeclEdge;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginMergeJoinOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginMergeOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginStopOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginStopSepOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginTransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.ValueBasePlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.util.ReusableGlobalState;
import cn.edu.valtarix.tsmart.util.data.Ternary;

import java.util.List;

public class ApRangePlugin extends ValueBasePlugin<ApRangeState> {

    protected final PluginTransferRelation<ApRangeState> transferRelation;
    /**
     * Merge joins the new state into the one already reached, and the stop check uses the separate
     * operator.
     */
    protected final PluginMergeOperator<ApRangeState> mergeOperator = new PluginMergeJoinOperator<>();
    protected final PluginStopOperator<ApRangeState> stopOperator = new PluginStopSepOperator<>();

    public ApRangePlugin(PluginRegistry registry) {
        this.transferRelation = new ApRangeTransferRelation(registry);
    }

    @Override
    public String getName() {
        return "Ap Range";
    }

    @Override
    public PluginTransferRelation getTransferRelation() {
        return transferRelation;
    }

    private final ReusableGlobalState<ApRangeState> reusable = new ReusableGlobalState<ApRangeState>() {
        @Override
        protected ApRangeState makeState(List<GlobalDeclEdge> globals) {
            ApRangeState state = new ApRangeState();
            for (GlobalDeclEdge edge : globals) {
                // Each call returns a new state, so the result is assigned back and each global
                // builds on the ones before it.
                state = ApRangeInstEvaluator.handleGlobalDecl(state, null, null, edge.getGlobalVariable());
            }
            return state;
        }
    };

    @Override
    public ApRangeState getInitialState(FunctionEntryNode entryNode, MemoryModel memory, MemoryChange change, boolean withGlobals) {
        // When withGlobals is false, global variables get no range at all and the state starts
        // empty.
        ApRangeState state = withGlobals ? reusable.getStateWithGlobal() : new ApRangeState();
        LlvmFunction function = entryNode.getFunctionDefinition();
        for (Argument arg : function.getArgumentList()) {
            // Only integer-typed arguments get a range. Pointer and other non-integer arguments
            // are left out of the state.
            if (arg.getType().isIntegerTy()) {
                AccessPath ap = AccessPath.createArgPath(arg);
                // The argument's value is unknown at entry, so it gets the full range of its type
                // with an unknown ternary and the assumed source.
                MultiRange range = MultiRange.top(arg.getType(), Ternary.UNKNOWN, MultiRange.MulRangeSource.ASSUMED);
                // A strong update replaces any binding the path already has rather than joining
                // with it.
                state = state.strongUpdate(ap, range);
            }
        }
        return state;
    }

    @Override
    public ApRangeState getEmptyState() {
        return new ApRangeState();
    }

    @Override
    public ApRangeState join(ApRangeState newState, ApRangeState reached) {
        // The newly produced state is the receiver and the reached state is the argument.
        return newState.join(reached);
    }

    @Override
    public boolean isLessOrEqual(ApRangeState x, ApRangeState y) {
        return x.isLessOrEqual(y);
    }

    @Override
    public PluginMergeOperator getMergeOperator() {
        return mergeOperator;
    }

    @Override
    public PluginStopOperator getStopOperator() {
        return stopOperator;
    }
}
