/*
 * Wraps a native LLVM store instruction and adds nothing to Instruction.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A store instruction.
 */
public class StoreInst extends Instruction {

    StoreInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }
}
