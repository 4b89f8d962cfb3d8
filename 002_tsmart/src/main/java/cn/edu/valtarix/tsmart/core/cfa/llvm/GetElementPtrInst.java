package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A getelementptr: operand 0 is the pointer, the others are the indices. Also stands for a
 * getelementptr constant expression turned into an instruction.
 */
public class GetElementPtrInst extends Instruction {

    GetElementPtrInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public Value getPointerOperand() {
        return getOperand(0);
    }

    public Type getPointerOperandType() {
        return getPointerOperand().getType();
    }

    public int getNumIndices() {
        return getNumOperands() - 1;
    }

    /**
     * The type the result points to.
     */
    public Type getResultElementType() {
        return ((PointerType) getType()).getElementType();
    }
}
