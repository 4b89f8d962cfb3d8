/*
 * Wraps a basic block, stored in its value form and converted back to a block reference for each
 * native block call.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic block of a function. It prints as "%name".
 */
public class BasicBlock extends Value {

    BasicBlock(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public LlvmFunction getParent() {
        return (LlvmFunction) module.wrap(LLVMGetBasicBlockParent(LLVMValueAsBasicBlock(ref)));
    }

    public List<Instruction> getInstructions() {
        List<Instruction> result = new ArrayList<>();
        // Walks LLVM's chained instruction list until it reaches a null reference, so a new list
        // in block order is built on every call.
        for (LLVMValueRef i = LLVMGetFirstInstruction(LLVMValueAsBasicBlock(ref)); !isNull(i);
             i = LLVMGetNextInstruction(i)) {
            result.add((Instruction) module.wrap(i));
        }
        return result;
    }

    @Override
    public String getName() {
        // An unnamed block takes its slot in the function's numbering, which it shares with
        // arguments and instructions; after two unnamed arguments, an unnamed entry block is named
        // "2".
        String name = rawName();
        return name.isEmpty() ? String.valueOf(getParent().localSlot(this)) : name;
    }
}
