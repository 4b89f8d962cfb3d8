/*
 * Wraps a function type. The return type comes back through the module's type cache, so the same
 * native type always gives the same wrapper.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * A function type.
 */
public class FunctionType extends Type {

    FunctionType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public Type getReturnType() {
        return module.wrapType(LLVMGetReturnType(ref));
    }
}
