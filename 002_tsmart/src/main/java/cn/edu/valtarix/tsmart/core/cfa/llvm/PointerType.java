/*
 * Wraps a pointer type; getElementType asks LLVM for the pointee type and returns the module's
 * wrapper for it.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * A typed pointer type.
 */
public class PointerType extends Type {

    PointerType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public Type getElementType() {
        return module.wrapType(LLVMGetElementType(ref));
    }
}
