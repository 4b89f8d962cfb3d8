/*
 * Tells array types apart from other wrapped LLVM types; it adds no accessors.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * An array type.
 */
public class ArrayType extends Type {

    ArrayType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }
}
