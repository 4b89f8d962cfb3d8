package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMContextRef;

/**
 * An LLVM context. Pointers stay typed (opaque pointers are turned off), which the analysis
 * relies on.
 */
public class Context {

    private final LLVMContextRef ref;

    private Context(LLVMContextRef pRef) {
        ref = pRef;
    }

    public static Context create() {
        LLVMContextRef ctx = LLVMContextCreate();
        LLVMContextSetOpaquePointers(ctx, 0);
        return new Context(ctx);
    }

    LLVMContextRef ref() {
        return ref;
    }
}
