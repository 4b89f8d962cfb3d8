/*
 * Reads a switch's condition, default target and case pairs from its flat operand list.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A switch: operands are the condition, the default block, then case value and block pairs.
 */
public class SwitchInst extends Instruction {

    SwitchInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public Value getCondition() {
        return getOperand(0);
    }

    public BasicBlock getDefaultDest() {
        return (BasicBlock) module.wrap(LLVMBasicBlockAsValue(LLVMGetSwitchDefaultDest(ref)));
    }

    /**
     * Two leading operands precede the pairs, so 6 operands give 6 / 2 - 1 = 2 cases; case i has
     * its value at operand 2 + 2i and its block at 3 + 2i.
     */
    public int getNumCases() {
        return getNumOperands() / 2 - 1;
    }

    public Value getCaseValue(int i) {
        return getOperand(2 + 2 * i);
    }

    public BasicBlock getCaseDest(int i) {
        return (BasicBlock) getOperand(3 + 2 * i);
    }
}
