/*
 * Wraps an integer type and reads its width in bits from LLVM, for example 32 for i32 and 1 for
 * i1.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.LLVMGetIntTypeWidth;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * An integer type.
 */
public class IntegerType extends Type {

    IntegerType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public int getBitWidth() {
        return LLVMGetIntTypeWidth(ref);
    }
}
