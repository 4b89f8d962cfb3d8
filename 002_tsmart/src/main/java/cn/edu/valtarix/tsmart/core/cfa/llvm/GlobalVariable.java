package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A global variable.
 */
public class GlobalVariable extends GlobalObject {

    GlobalVariable(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    /**
     * The initializer, or null for an external variable.
     */
    public Constant getInitializer() {
        return (Constant) module.wrap(LLVMGetInitializer(ref));
    }
}
