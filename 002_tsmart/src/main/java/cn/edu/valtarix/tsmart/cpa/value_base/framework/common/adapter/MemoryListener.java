/*
 * Callback contract for observers of memory-model operations, organised as before/after pairs
 * around region creation, region removal and value updates. Each "before" hook receives the state
 * as it was before the operation. Each "after" hook receives both the pre-state and the
 * post-state, so an observer can compare them. The creation pair differs because only the "after"
 * hook receives the new MemoryObject. Value updates come in two overloads, one addressing the
 * target by register name and one by MemoryRange.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.common.adapter;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.loc.MemoryRange;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.MemoryObject;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.IValue;

public interface MemoryListener {
    void beforeCreateRegion(Instruction insn, ValueBaseState preState);

    /**
     * Gets the object that was just created, which the before hook cannot receive.
     */
    void afterCreateRegion(MemoryObject obj, Instruction insn,
                           ValueBaseState preState, ValueBaseState postState);

    void beforeRemoveRegion(MemoryObject obj, Instruction insn,
                            ValueBaseState pState);

    void afterRemoveRegion(MemoryObject obj, Instruction insn,
                           ValueBaseState preState, ValueBaseState postState);

    /**
     * Overload for writes to a register, identified by its name and not by a memory range.
     */
    void beforeUpdateValue(Instruction insn, String registerName, IValue value,
                           ValueBaseState pState);

    void afterUpdateValue(Instruction insn, String registerName, IValue value,
                          ValueBaseState preState, ValueBaseState postState);

    /**
     * Overload for writes to memory addressed by a MemoryRange; the after hook names the written
     * value newVal.
     */
    void beforeUpdateValue(Instruction insn, MemoryRange range, IValue value,
                           ValueBaseState preState);

    void afterUpdateValue(Instruction insn, MemoryRange range, IValue newVal,
                          ValueBaseState preState, ValueBaseState postState);
}
