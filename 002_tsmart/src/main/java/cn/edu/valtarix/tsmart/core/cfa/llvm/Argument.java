/*
 * Wraps a function parameter and reaches its owning function through the module's wrapper cache.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A formal argument of a function.
 */
public class Argument extends Value {

    Argument(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public LlvmFunction getParent() {
        return (LlvmFunction) module.wrap(LLVMGetParamParent(ref));
    }

    @Override
    public String getName() {
        // An unnamed parameter is named by its slot in the function, so the first unnamed
        // parameter is named "0".
        String name = rawName();
        return name.isEmpty() ? String.valueOf(getParent().localSlot(this)) : name;
    }
}
