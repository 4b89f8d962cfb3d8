/*
 * Wraps an icmp or fcmp instruction and maps its native predicate code to the Predicate enum.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

/**
 * An integer or floating point compare.
 */
public class CmpInst extends Instruction {

    CmpInst(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public InstructionProperties.Predicate getPredicate() {
        // The opcode decides whether the code is looked up among the ICMP or the FCMP constants;
        // any opcode other than icmp is read as fcmp.
        if (LLVMGetInstructionOpcode(ref) == LLVMICmp) {
            return InstructionProperties.Predicate.of(LLVMGetICmpPredicate(ref), true);
        }
        return InstructionProperties.Predicate.of(LLVMGetFCmpPredicate(ref), false);
    }
}
