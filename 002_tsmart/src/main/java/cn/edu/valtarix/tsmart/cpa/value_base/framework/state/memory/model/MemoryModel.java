package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionReturnEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApAnalysisPlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.HeapSource;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.HeapObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.MemoryObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.RegisterObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.StackObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryOperation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryOperation.OperationType;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * The memory objects alive at a program point: registers written so far, stack slots of the
 * active functions and heap blocks. Immutable; transfer gives the model after an edge and records
 * what it created and removed in a MemoryChange.
 */
public class MemoryModel {
    public static final ImmutableSet<String> ALLOCATORS = ImmutableSet.of("malloc", "calloc", "realloc");
    private static final MemoryModel EMPTY = new MemoryModel(ImmutableSortedSet.of());

    private final ImmutableSortedSet<MemoryObject> objects;

    private MemoryModel(ImmutableSortedSet<MemoryObject> objects) {
        this.objects = objects;
    }

    public static MemoryModel empty() {
        return EMPTY;
    }

    public Heap getHeap() {
        ImmutableSet.Builder<HeapObject> heap = ImmutableSet.builder();
        for (MemoryObject obj : objects) {
            if (obj instanceof HeapObject) {
                heap.add((HeapObject) obj);
            }
        }
        return new Heap(heap.build());
    }

    public Set<MemoryObject> allObjects() {
        return objects;
    }

    /**
     * An instruction edge writes the instruction's register (if it has a value) and makes a stack
     * slot for an alloca and a heap block for a call to malloc, calloc or realloc; a call to free
     * removes the heap blocks the freed pointer may point to (its heap access paths in the state
     * before the edge); a return edge removes the callee's registers and stack slots, then writes
     * the call's register.
     */
    public MemoryModel transfer(CFAEdge edge, MemoryChange change, ValueBaseState current) {
        Instruction written = null;
        if (edge instanceof InstructionEdge) {
            written = ((InstructionEdge) edge).getInstruction();
        } else if (edge instanceof FunctionSummaryEdge) {
            written = ((FunctionSummaryEdge) edge).getExpression();
        } else if (edge instanceof FunctionReturnEdge) {
            written = ((FunctionReturnEdge) edge).getSummaryEdge().getExpression();
        }
        if (written == null) {
            return this;
        }
        Set<MemoryObject> next = Sets.newTreeSet(objects);
        if (edge instanceof FunctionReturnEdge) {
            String callee = edge.getPredecessor().getFunctionName();
            for (MemoryObject obj : objects) {
                if (!(obj instanceof HeapObject) && obj.getFunctionName().equals(callee)) {
                    remove(obj, next, change);
                }
            }
        }
        if (!written.getType().isVoidTy()) {
            create(new RegisterObject(written), next, change);
        }
        if (written instanceof AllocaInst) {
            create(new StackObject((AllocaInst) written), next, change);
        } else if (written instanceof CallInst && edge instanceof InstructionEdge) {
            LlvmFunction callee = ((CallInst) written).getCalledFunction();
            if (callee != null && ALLOCATORS.contains(callee.getName())) {
                create(new HeapObject((CallInst) written), next, change);
            }
            Value freed = freedPointer(edge);
            ApState ap = freed == null ? null : (ApState) current.getSubstateByPlugin(ApAnalysisPlugin.class);
            for (AccessPath path : ap == null ? ImmutableSet.<AccessPath>of() : ApStateUtil.eagerEval(ap, freed, false, current)) {
                if (path.getSource() instanceof HeapSource) {
                    remove(new HeapObject(((HeapSource) path.getSource()).getSite()), next, change);
                }
            }
        }
        return new MemoryModel(ImmutableSortedSet.copyOf(next));
    }

    /**
     * The pointer an edge frees (the argument of a call to free), or null.
     */
    public static Value freedPointer(CFAEdge edge) {
        Instruction inst = edge instanceof InstructionEdge ? ((InstructionEdge) edge).getInstruction() : null;
        if (inst instanceof CallInst && ((CallInst) inst).getCalledFunction() != null
                && ((CallInst) inst).getCalledFunction().getName().equals("free")) {
            return ((CallInst) inst).getArgOperand(0);
        }
        return null;
    }

    private static void create(MemoryObject obj, Set<MemoryObject> next, MemoryChange change) {
        next.add(obj);
        change.add(new MemoryOperation(OperationType.CREATE, obj));
    }

    private static void remove(MemoryObject obj, Set<MemoryObject> next, MemoryChange change) {
        if (next.remove(obj)) {
            change.add(new MemoryOperation(OperationType.REMOVE, obj));
        }
    }

    public boolean isLessOrEqual(MemoryModel that) {
        return that.objects.containsAll(objects);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemoryModel && objects.equals(((MemoryModel) o).objects);
    }

    @Override
    public int hashCode() {
        return objects.hashCode();
    }
}
