package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A getelementptr constant expression.
 */
public class GetElementPtrConstantExpr extends Constant {

    GetElementPtrConstantExpr(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    /**
     * The expression as a getelementptr instruction over the same operands. It belongs to no
     * block.
     */
    public Instruction getAsInstruction() {
        return new GetElementPtrInst(ref, module);
    }
}
