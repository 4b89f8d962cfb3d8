/*
 * Wraps a native alloca instruction; the allocated type is read from LLVM, and the element count
 * is operand 0.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A stack allocation.
 */
public class AllocaInst extends Instruction {

    AllocaInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public Type getAllocatedType() {
        return module.wrapType(LLVMGetAllocatedType(ref));
    }

    /**
     * True unless the allocated count is the constant 1.
     */
    public boolean isArrayAllocation() {
        // Example: "alloca i32" has the constant 1 as its size and gives false; a size of constant
        // 4, or a size held in a register, gives true.
        Value size = getArraySize();
        return !(size instanceof ConstantInt) || ((ConstantInt) size).getSExtValue() != 1;
    }

    public Value getArraySize() {
        return getOperand(0);
    }
}
