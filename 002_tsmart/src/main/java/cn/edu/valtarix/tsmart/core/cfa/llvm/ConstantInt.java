/*
 * Wraps an integer constant whose value LLVM reads as a long. getValue, isZero and toString all go
 * through getSExtValue.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.math.BigInteger;

/**
 * An integer constant. It prints as a bare number (i1 as 0 or 1).
 */
public class ConstantInt extends Constant {

    /**
     * The value of an integer constant.
     */
    public static class APInt {
        private final BigInteger value;

        APInt(BigInteger pValue) {
            value = pValue;
        }

        public BigInteger getValue() {
            return value;
        }
    }

    ConstantInt(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public APInt getValue() {
        return new APInt(BigInteger.valueOf(getSExtValue()));
    }

    public long getSExtValue() {
        // A 1-bit value is read zero-extended, so true gives 1 rather than -1; wider values are
        // sign-extended, so an i8 with all bits set reads as -1.
        if (LLVMGetIntTypeWidth(LLVMTypeOf(ref)) == 1) {
            return LLVMConstIntGetZExtValue(ref);
        }
        return LLVMConstIntGetSExtValue(ref);
    }

    public boolean isZero() {
        return getSExtValue() == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(getSExtValue());
    }
}
