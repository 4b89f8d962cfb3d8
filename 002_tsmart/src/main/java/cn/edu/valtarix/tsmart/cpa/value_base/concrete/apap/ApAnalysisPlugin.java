package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PhiNode;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.PhiEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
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

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Access-path analysis: which paths registers and memory locations hold. An alloca gives its
 * local path, an allocating call (malloc, calloc, realloc) its heap path, a load the content of
 * the loaded location (or its dereference), a store sets the content (a single target is
 * overwritten; several targets, or a value without paths, forget what was stored), a phi takes its
 * incoming value.
 */
public class ApAnalysisPlugin extends ValueBasePlugin<ApState> {

    private static final ImmutableSet<String> ALLOCATORS = ImmutableSet.of("malloc", "calloc", "realloc");

    private final PluginTransferRelation<ApState> transferRelation;
    private final PluginMergeOperator<ApState> mergeOperator = new PluginMergeJoinOperator<>();
    private final PluginStopOperator<ApState> stopOperator = new PluginStopSepOperator<>();

    public ApAnalysisPlugin(PluginRegistry registry) {
        transferRelation = new PluginTransferRelation<ApState>(registry) {
            @Override
            public List<ApState> getSuccessorsForEdge(MemoryModel nMemory, ValueBaseState pCurrentState,
                    List<AbstractState> pOtherStates, CFAEdge pCfaEdge, MemoryChange change) {
                ApState state = (ApState) pCurrentState.getSubstateByPlugin(ApAnalysisPlugin.class);
                return ImmutableList.of(transfer(state, pCfaEdge));
            }
        };
    }

    private static ApState transfer(ApState state, CFAEdge edge) {
        if (edge instanceof PhiEdge) {
            PhiNode phi = ((PhiEdge) edge).getPhiNode();
            Value incoming = phi.getIncomingValue(((PhiEdge) edge).getPhiIndex());
            return state.withRegister(phi, ApStateUtil.eagerEval(state, incoming, true, null));
        }
        if (!(edge instanceof InstructionEdge)) {
            return state;
        }
        Instruction inst = ((InstructionEdge) edge).getInstruction();
        if (inst instanceof AllocaInst) {
            return state.withRegister(inst, ImmutableSet.of(AccessPath.createLocalPath((AllocaInst) inst)));
        } else if (inst instanceof LoadInst) {
            Set<AccessPath> values = Sets.newLinkedHashSet();
            for (AccessPath location : ApStateUtil.eagerEval(state, inst.getOperand(0), false, null)) {
                Set<AccessPath> content = state.getContent(location);
                if (content == null) {
                    values.add(location.deref(inst.getType()));
                } else {
                    values.addAll(content);
                }
            }
            return state.withRegister(inst, values);
        } else if (inst instanceof StoreInst) {
            Set<AccessPath> values = ApStateUtil.eagerEval(state, inst.getOperand(0), true, null);
            Set<AccessPath> locations = ApStateUtil.eagerEval(state, inst.getOperand(1), false, null);
            for (AccessPath location : locations) {
                state = state.withContent(location, locations.size() == 1 ? values : ImmutableSet.of());
            }
            return state;
        } else if (inst instanceof CallInst) {
            LlvmFunction callee = ((CallInst) inst).getCalledFunction();
            if (callee != null && ALLOCATORS.contains(callee.getName())) {
                return state.withRegister(inst, ImmutableSet.of(AccessPath.createHeapPath((CallInst) inst)));
            }
        }
        return state;
    }

    @Override
    public String getName() {
        return "Access Path";
    }

    @Override
    public PluginTransferRelation<ApState> getTransferRelation() {
        return transferRelation;
    }

    @Override
    public ApState getInitialState(FunctionEntryNode pStartingNode, MemoryModel memory, MemoryChange change,
            boolean withGlobals) {
        return new ApState();
    }

    @Override
    public ApState getEmptyState() {
        return new ApState();
    }

    @Override
    public ApState join(ApState newState, ApState reached) {
        return newState.join(reached);
    }

    @Override
    public boolean isLessOrEqual(ApState x, ApState y) {
        return x.isLessOrEqual(y);
    }

    @Override
    public PluginMergeOperator<ApState> getMergeOperator() {
        return mergeOperator;
    }

    @Override
    public PluginStopOperator<ApState> getStopOperator() {
        return stopOperator;
    }
}
