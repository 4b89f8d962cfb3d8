/*
 * Base wrapper for globals: it names unnamed globals by their slot across the whole module and
 * prints every global with an "@" prefix.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A global variable or function. It prints as "@name".
 */
public class GlobalObject extends Constant {

    GlobalObject(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    @Override
    public String getName() {
        // An unnamed global takes its module slot, so the first unnamed global variable prints as
        // "@0".
        String name = rawName();
        return name.isEmpty() ? String.valueOf(module.globalSlot(this)) : name;
    }

    @Override
    public Metadata getMetadata() {
        return debugLocation();
    }

    @Override
    public String toString() {
        return "@" + getName();
    }
}
