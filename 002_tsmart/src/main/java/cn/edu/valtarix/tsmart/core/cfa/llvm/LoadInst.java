/*
 * Wraps a native LLVM load instruction and adds nothing to Instruction.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * A load instruction.
 */
public class LoadInst extends Instruction {

    LoadInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }
}
