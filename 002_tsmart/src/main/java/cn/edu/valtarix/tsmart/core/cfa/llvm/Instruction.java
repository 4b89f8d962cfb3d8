/*
 * Wraps an instruction, and is where native instruction references become typed subclasses. create
 * picks the subclass by opcode, and the module's wrap calls it once per native value. Parent
 * block, function and successor blocks are reached again through that cache. The printed IR text
 * is computed on the first toString call and kept.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.List;

/**
 * An instruction. It prints as its IR text; its name is its register.
 */
public class Instruction extends Value {

    /**
     * Null until the first toString call, then reused.
     */
    private String text;

    Instruction(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    static Instruction create(LLVMValueRef v, LlvmModule m) {
        int op = LLVMGetInstructionOpcode(v);
        if (op == LLVMCall) {
            return new CallInst(v, m);
        } else if (op == LLVMLoad) {
            return new LoadInst(v, m);
        } else if (op == LLVMStore) {
            return new StoreInst(v, m);
        } else if (op == LLVMAlloca) {
            return new AllocaInst(v, m);
        } else if (op == LLVMGetElementPtr) {
            return new GetElementPtrInst(v, m);
        } else if (op == LLVMICmp || op == LLVMFCmp) {
            return new CmpInst(v, m);
        } else if (op == LLVMPHI) {
            return new PhiNode(v, m);
        } else if (op == LLVMSwitch) {
            return new SwitchInst(v, m);
        } else if (op == LLVMRet) {
            return new ReturnInst(v, m);
        } else if (op == LLVMBr) {
            return new BranchInst(v, m);
        }
        // Opcodes with no subclass, such as arithmetic and casts, get this plain wrapper and are
        // told apart by getOpcode.
        return new Instruction(v, m);
    }

    /**
     * LLVM's opcode number (LLVMAdd, LLVMSExt, ...).
     */
    public int getOpcode() {
        return LLVMGetInstructionOpcode(ref);
    }

    public BasicBlock getParent() {
        return (BasicBlock) module.wrap(LLVMBasicBlockAsValue(LLVMGetInstructionParent(ref)));
    }

    public LlvmFunction getFunction() {
        return getParent().getParent();
    }

    public boolean isTerminator() {
        return !isNull(LLVMIsATerminatorInst(ref));
    }

    /**
     * Successor blocks of a terminator, in LLVM's order (for a conditional branch: true, false).
     */
    public List<BasicBlock> getSuccessors() {
        List<BasicBlock> result = new ArrayList<>();
        // A non-terminator gives an empty list without asking LLVM for successors.
        if (isTerminator()) {
            for (int i = 0; i < LLVMGetNumSuccessors(ref); i++) {
                result.add((BasicBlock) module.wrap(LLVMBasicBlockAsValue(LLVMGetSuccessor(ref, i))));
            }
        }
        return result;
    }

    @Override
    public String getName() {
        String name = rawName();
        // Only unnamed non-void instructions get a slot; an unnamed void one keeps its empty name.
        // The LLVMIsAInstruction check keeps a getelementptr built from a constant expression,
        // which has no block, out of the slot lookup.
        if (name.isEmpty() && !isNull(LLVMIsAInstruction(ref))
                && LLVMGetTypeKind(LLVMTypeOf(ref)) != LLVMVoidTypeKind) {
            return String.valueOf(getFunction().localSlot(this));
        }
        return name;
    }

    @Override
    public Metadata getMetadata() {
        return debugLocation();
    }

    @Override
    public String toString() {
        // Printed lazily once; later calls return the kept text.
        if (text == null) {
            text = message(LLVMPrintValueToString(ref)).trim();
        }
        return text;
    }
}
