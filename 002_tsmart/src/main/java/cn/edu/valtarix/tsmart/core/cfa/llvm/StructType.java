/*
 * Wraps a struct type: its field count and the wrapped type of each field, by zero-based index,
 * are read from LLVM on every call.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * A struct type.
 */
public class StructType extends Type {

    StructType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public int getNumElements() {
        return LLVMCountStructElementTypes(ref);
    }

    public Type getElementType(int i) {
        return module.wrapType(LLVMStructGetTypeAtIndex(ref, i));
    }
}
