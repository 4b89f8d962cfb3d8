package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * An integer type.
 */
public class IntegerType extends Type {

    IntegerType(LLVMTypeRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }
}
