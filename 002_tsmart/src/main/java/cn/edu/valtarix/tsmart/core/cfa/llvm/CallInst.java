package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A call instruction.
 */
public class CallInst extends Instruction {

    CallInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    /**
     * The called function, or null for an indirect call (also through a cast).
     */
    public LlvmFunction getCalledFunction() {
        Value callee = getCalledValue();
        return callee instanceof LlvmFunction ? (LlvmFunction) callee : null;
    }

    public Value getCalledValue() {
        return module.wrap(LLVMGetCalledValue(ref));
    }

    public Value getArgOperand(int i) {
        return getOperand(i);
    }
}
