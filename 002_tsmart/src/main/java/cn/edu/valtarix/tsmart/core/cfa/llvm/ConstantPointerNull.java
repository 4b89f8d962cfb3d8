/*
 * Wraps the null pointer constant, which prints as "null" with no type prefix, whatever its
 * pointer type.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * The null pointer constant.
 */
public class ConstantPointerNull extends Constant {

    ConstantPointerNull(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    @Override
    public String toString() {
        return "null";
    }
}
