package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionReturnEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.HeapObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.MemoryObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.RegisterObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.StackObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryChange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryOperation;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad.MemoryOperation.OperationType;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;

/**
 * The memory objects alive at a program point: registers written so far, stack slots of the
 * active functions and heap blocks. Immutable; transfer gives the model after an edge and records
 * what it created and removed in a MemoryChange.
 */
public class MemoryModel {
    private static final ImmutableSet<String> ALLOCATORS = ImmutableSet.of("malloc", "calloc", "realloc");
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
     * slot for an alloca and a heap block for a call to malloc, calloc or realloc; a return edge
     * removes the callee's registers and stack slots, then writes the call's register.
     */
    public MemoryModel transfer(CFAEdge edge, MemoryChange change) {
        ImmutableSortedSet.Builder<MemoryObject> next = ImmutableSortedSet.naturalOrder();
        Instruction written = null;
        if (edge instanceof InstructionEdge) {
            written = ((InstructionEdge) edge).getInstruction();
        } else if (edge instanceof FunctionSummaryEdge) {
            written = ((FunctionSummaryEdge) edge).getExpression();
        } else if (edge instanceof FunctionReturnEdge) {
            written = ((FunctionReturnEdge) edge).getSummaryEdge().getExpression();
            String callee = edge.getPredecessor().getFunctionName();
            for (MemoryObject obj : objects) {
                if (!(obj instanceof HeapObject) && obj.getFunctionName().equals(callee)) {
                    change.add(new MemoryOperation(OperationType.REMOVE, obj));
                } else {
                    next.add(obj);
                }
            }
        }
        if (written == null) {
            return this;
        }
        if (!(edge instanceof FunctionReturnEdge)) {
            next.addAll(objects);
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
        }
        return new MemoryModel(next.build());
    }

    private static void create(MemoryObject obj, ImmutableSortedSet.Builder<MemoryObject> next, MemoryChange change) {
        next.add(obj);
        change.add(new MemoryOperation(OperationType.CREATE, obj));
    }

    public MemoryModel join(MemoryModel that) {
        return new MemoryModel(ImmutableSortedSet.<MemoryObject>naturalOrder().addAll(objects).addAll(that.objects).build());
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
