/*
 * Wraps a br instruction.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A branch; conditional when it has a condition.
 */
public class BranchInst extends Instruction {

    BranchInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public boolean isConditional() {
        // LLVM reports the flag as an int; any nonzero value means the branch is conditional.
        return LLVMIsConditional(ref) != 0;
    }

    public Value getCondition() {
        return module.wrap(LLVMGetCondition(ref));
    }
}
