package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A return instruction.
 */
public class ReturnInst extends Instruction {

    ReturnInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    /**
     * The returned value, or null for "ret void".
     */
    public Value getReturnValue() {
        return getNumOperands() == 0 ? null : getOperand(0);
    }
}
