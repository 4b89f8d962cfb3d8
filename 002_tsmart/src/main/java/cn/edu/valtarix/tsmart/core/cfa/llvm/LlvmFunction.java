/*
 * Wraps a function and works out, when first needed, the slot numbers under which its unnamed
 * local values print. Arguments and blocks are read fresh from LLVM on each call and wrapped
 * through the module cache. localSlot builds its map from them once and answers from that map
 * afterwards.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMBasicBlockRef;
import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A function, defined or only declared.
 */
public class LlvmFunction extends GlobalObject {

    /**
     * Null until the first localSlot call. It is filled once and not rebuilt.
     */
    private Map<Value, Integer> localSlots;

    LlvmFunction(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    public boolean isDeclaration() {
        return LLVMIsDeclaration(ref) != 0;
    }

    public List<Argument> getArgumentList() {
        List<Argument> result = new ArrayList<>();
        for (int i = 0; i < LLVMCountParams(ref); i++) {
            result.add((Argument) module.wrap(LLVMGetParam(ref, i)));
        }
        return result;
    }

    public List<BasicBlock> getBasicBlocks() {
        List<BasicBlock> result = new ArrayList<>();
        for (LLVMBasicBlockRef b = LLVMGetFirstBasicBlock(ref); !isNull(b);
             b = LLVMGetNextBasicBlock(b)) {
            result.add((BasicBlock) module.wrap(LLVMBasicBlockAsValue(b)));
        }
        return result;
    }

    /**
     * Slot number of an unnamed argument, block or instruction: LLVM numbers them in this order
     * (arguments, then each block followed by its instructions), skipping named and void values.
     */
    int localSlot(Value v) {
        if (localSlots == null) {
            localSlots = new HashMap<>();
            for (Argument a : getArgumentList()) {
                addSlot(a);
            }
            for (BasicBlock b : getBasicBlocks()) {
                addSlot(b);
                for (Instruction i : b.getInstructions()) {
                    // A void instruction yields no value and takes no slot, so a store between two
                    // unnamed loads leaves the loads with consecutive numbers.
                    if (LLVMGetTypeKind(LLVMTypeOf(i.ref())) != LLVMVoidTypeKind) {
                        addSlot(i);
                    }
                }
            }
        }
        Integer slot = localSlots.get(v);
        // -1 marks a value with no slot here: a named value, or one from another function.
        return slot == null ? -1 : slot;
    }

    private void addSlot(Value v) {
        if (v.rawName().isEmpty()) {
            // The next slot is the count so far, so numbers run 0, 1, 2 over unnamed values only.
            // Example: a named argument, then an unnamed argument, then an unnamed entry block
            // gives slots 0 and 1.
            localSlots.put(v, localSlots.size());
        }
    }
}
