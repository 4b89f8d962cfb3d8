/*
 * Runs the access-path analysis as a value-base plugin. For every CFA edge, the transfer relation
 * takes this plugin's ApState out of the combined state and returns exactly one successor built by
 * transfer; the memory model, the other states and the memory change are ignored. Join and the
 * order check delegate to ApState, and merging uses the join operator while stopping uses the sep
 * operator. Both the initial and the empty state are an empty ApState, so arguments, globals and
 * untouched locations start out as their own paths.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap;

import static org.bytedeco.llvm.global.LLVM.LLVMBitCast;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PhiNode;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionCallEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionReturnEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.PhiEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.KnownOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.UnknownOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginMergeJoinOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginMergeOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginStopOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginStopSepOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginTransferRelation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.ValueBasePlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.util.lang.LlvmUtil;

import com.google.common.base.Optional;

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
 * incoming value, a bitcast keeps its operand's paths and a getelementptr shifts them. A call edge
 * gives the callee's parameters the paths of the arguments, a return edge gives the call the
 * paths the callee returns.
 */
public class ApAnalysisPlugin extends ValueBasePlugin<ApState> {

    /**
     * Built in the constructor because the anonymous relation needs the registry passed in there.
     */
    private final PluginTransferRelation<ApState> transferRelation;
    private final PluginMergeOperator<ApState> mergeOperator = new PluginMergeJoinOperator<>();
    private final PluginStopOperator<ApState> stopOperator = new PluginStopSepOperator<>();

    public ApAnalysisPlugin(PluginRegistry registry) {
        transferRelation = new PluginTransferRelation<ApState>(registry) {
            @Override
            public List<ApState> getSuccessorsForEdge(MemoryModel nMemory, ValueBaseState pCurrentState,
                    List<AbstractState> pOtherStates, CFAEdge pCfaEdge, MemoryChange change) {
                // The cast relies on this plugin's registry slot holding an ApState.
                ApState state = (ApState) pCurrentState.getSubstateByPlugin(ApAnalysisPlugin.class);
                // Every edge gives exactly one successor; this plugin never marks an edge
                // infeasible.
                return ImmutableList.of(transfer(state, pCfaEdge));
            }
        };
    }

    /**
     * Never changes the given state; each case builds new ApState objects through withRegister and
     * withContent.
     */
    private static ApState transfer(ApState state, CFAEdge edge) {
        if (edge instanceof PhiEdge) {
            PhiNode phi = ((PhiEdge) edge).getPhiNode();
            // The phi index picks the incoming value of the predecessor the edge comes from.
            Value incoming = phi.getIncomingValue(((PhiEdge) edge).getPhiIndex());
            // Null is kept as a possible path; an empty evaluation removes the phi's register,
            // making it unknown.
            return state.withRegister(phi, ApStateUtil.eagerEval(state, incoming, true, null));
        }
        if (edge instanceof FunctionCallEdge) {
            CallInst call = ((FunctionCallEdge) edge).getFunctionCall();
            List<Argument> params = ((FunctionCallEdge) edge).getCalledFunction().getArgumentList();
            // Only the callee's declared parameters are bound, so extra actual arguments of a
            // variadic call get no register.
            for (int i = 0; i < params.size(); i++) {
                state = state.withRegister(params.get(i), ApStateUtil.eagerEval(state, call.getArgOperand(i), true, null));
            }
            return state;
        }
        if (edge instanceof FunctionReturnEdge) {
            // A linked set drops duplicate paths returned by several return instructions and keeps
            // their order.
            Set<AccessPath> returned = Sets.newLinkedHashSet();
            // The return edge starts at the callee's exit node, and each entering edge holding a
            // return instruction with a value adds that value's paths; void returns add nothing,
            // leaving the set empty and the call's register removed.
            for (CFAEdge ret : edge.getPredecessor().getEnteringEdges()) {
                Instruction inst = ret instanceof InstructionEdge ? ((InstructionEdge) ret).getInstruction() : null;
                if (inst instanceof ReturnInst && ((ReturnInst) inst).getReturnValue() != null) {
                    returned.addAll(ApStateUtil.eagerEval(state, ((ReturnInst) inst).getReturnValue(), true, null));
                }
            }
            // The summary edge's expression is the call instruction, which serves as the register
            // that receives the result.
            return state.withRegister(((FunctionReturnEdge) edge).getSummaryEdge().getExpression(), returned);
        }
        // Any other edge kind passes the state through unchanged.
        if (!(edge instanceof InstructionEdge)) {
            return state;
        }
        Instruction inst = ((InstructionEdge) edge).getInstruction();
        if (inst instanceof AllocaInst) {
            return state.withRegister(inst, ImmutableSet.of(AccessPath.createLocalPath((AllocaInst) inst)));
        } else if (inst instanceof LoadInst) {
            Set<AccessPath> values = Sets.newLinkedHashSet();
            // The address is evaluated without null, so a load through a null pointer contributes
            // no path.
            for (AccessPath location : ApStateUtil.eagerEval(state, inst.getOperand(0), false, null)) {
                Set<AccessPath> content = state.getContent(location);
                if (content == null) {
                    // No entry means the location still holds its initial content, written as its
                    // own dereference with the load's type; e.g. loading an untouched global g
                    // gives g followed by a Deref step.
                    values.add(location.deref(inst.getType()));
                } else {
                    values.addAll(content);
                }
            }
            return state.withRegister(inst, values);
        } else if (inst instanceof StoreInst) {
            // Null stays among the stored values, since storing null is tracked, but is left out
            // of the target locations.
            Set<AccessPath> values = ApStateUtil.eagerEval(state, inst.getOperand(0), true, null);
            Set<AccessPath> locations = ApStateUtil.eagerEval(state, inst.getOperand(1), false, null);
            for (AccessPath location : locations) {
                // Only a single target is strongly updated. With two targets p and q, both entries
                // are removed and return to their initial content. An empty value set also removes
                // the single target's entry, and no targets leaves the state as is.
                state = state.withContent(location, locations.size() == 1 ? values : ImmutableSet.of());
            }
            return state;
        } else if (inst.getOpcode() == LLVMBitCast) {
            return state.withRegister(inst, ApStateUtil.eagerEval(state, inst.getOperand(0), true, null));
        } else if (inst instanceof GetElementPtrInst) {
            GetElementPtrInst gep = (GetElementPtrInst) inst;
            // Absent when the offset is not a constant, in which case the shift uses
            // UnknownOffset.
            Optional<Long> offset = LlvmUtil.gepOffset(gep);
            Set<AccessPath> values = Sets.newLinkedHashSet();
            for (AccessPath base : ApStateUtil.eagerEval(state, gep.getPointerOperand(), false, null)) {
                // The width passed on is the byte size of the result element type.
                values.add(base.accurateShift(offset.isPresent() ? new KnownOffset(offset.get()) : UnknownOffset.getInstance(),
                        gep.getType(), gep.getResultElementType().sizeInBytes()));
            }
            return state.withRegister(inst, values);
        } else if (inst instanceof CallInst) {
            LlvmFunction callee = ((CallInst) inst).getCalledFunction();
            // Indirect calls have no known callee and only callee names in MemoryModel.ALLOCATORS
            // give a heap path.
            if (callee != null && MemoryModel.ALLOCATORS.contains(callee.getName())) {
                return state.withRegister(inst, ImmutableSet.of(AccessPath.createHeapPath((CallInst) inst)));
            }
        }
        // Other instructions, and calls that do not allocate, return the state unchanged, so their
        // register keeps whatever entry it had.
        return state;
    }

    @Override
    public String getName() {
        // Shown as the prefix of this plugin's part of the combined state's dot label.
        return "Access Path";
    }

    @Override
    public PluginTransferRelation<ApState> getTransferRelation() {
        return transferRelation;
    }

    @Override
    public ApState getInitialState(FunctionEntryNode pStartingNode, MemoryModel memory, MemoryChange change,
            boolean withGlobals) {
        // The starting node, memory, change and withGlobals flag do not affect the result.
        return new ApState();
    }

    @Override
    public ApState getEmptyState() {
        return new ApState();
    }

    @Override
    public ApState join(ApState newState, ApState reached) {
        // ApState.join hands back the reached object itself when the join adds nothing, so the
        // result can be compared to reached to spot no change.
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
