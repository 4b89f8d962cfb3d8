package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A cast constant expression (one operand).
 */
public class UnaryConstantExpr extends Constant {

    UnaryConstantExpr(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }
}
