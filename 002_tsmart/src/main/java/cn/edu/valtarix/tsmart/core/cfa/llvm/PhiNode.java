/*
 * Wraps a phi instruction: the incoming value and incoming block at the same index form one pair,
 * and both are read from LLVM by position.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A phi node: one incoming value per predecessor block.
 */
public class PhiNode extends Instruction {

    PhiNode(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public int getNumIncomingValues() {
        return LLVMCountIncoming(ref);
    }

    public Value getIncomingValue(int i) {
        return module.wrap(LLVMGetIncomingValue(ref, i));
    }

    /**
     * LLVM returns a block handle, so it is turned into a value first and the module's wrapper for
     * it is cast to BasicBlock.
     */
    public BasicBlock getIncomingBlock(int i) {
        return (BasicBlock) module.wrap(LLVMBasicBlockAsValue(LLVMGetIncomingBlock(ref, i)));
    }
}
