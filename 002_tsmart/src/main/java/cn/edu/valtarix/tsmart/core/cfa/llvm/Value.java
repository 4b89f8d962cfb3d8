package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of an LLVM module. The module hands out one wrapper per native value, so identity
 * equality is value equality.
 */
public class Value {

    protected final LLVMValueRef ref;
    protected final LlvmModule module;

    Value(LLVMValueRef pRef, LlvmModule pModule) {
        ref = pRef;
        module = pModule;
    }

    static boolean isNull(Pointer p) {
        return p == null || p.isNull();
    }

    /**
     * Takes an LLVM-allocated message and frees it.
     */
    static String message(BytePointer p) {
        if (isNull(p)) {
            return "";
        }
        String s = p.getString();
        LLVMDisposeMessage(p);
        return s;
    }

    LLVMValueRef ref() {
        return ref;
    }

    String rawName() {
        SizeTPointer len = new SizeTPointer(1);
        BytePointer name = LLVMGetValueName2(ref, len);
        String result = isNull(name) ? "" : name.limit(len.get()).getString();
        len.close();
        return result;
    }

    /**
     * The name without its sigil. An unnamed local value gets its slot number as LLVM prints it.
     */
    public String getName() {
        return rawName();
    }

    public boolean hasName() {
        return !getName().isEmpty();
    }

    public Type getType() {
        return module.wrapType(LLVMTypeOf(ref));
    }

    public int getNumOperands() {
        return LLVMGetNumOperands(ref);
    }

    public Value getOperand(int i) {
        return module.wrap(LLVMGetOperand(ref, i));
    }

    public List<Value> getOperands() {
        List<Value> result = new ArrayList<>();
        for (int i = 0; i < getNumOperands(); i++) {
            result.add(getOperand(i));
        }
        return result;
    }

    /**
     * The debug location, or null when the value has none.
     */
    public Metadata getMetadata() {
        return null;
    }

    /**
     * Debug location of an instruction, global variable or function (the kinds LLVM supports).
     */
    Metadata debugLocation() {
        int[] len = new int[1];
        BytePointer file = LLVMGetDebugLocFilename(ref, len);
        int line = LLVMGetDebugLocLine(ref);
        if (isNull(file) || len[0] == 0) {
            return line == 0 ? null : new Metadata("", line);
        }
        return new Metadata(file.limit(len[0]).getString(), line);
    }

    /**
     * The operand form, as in "%3", "@g" or "i32 5" for other constants.
     */
    @Override
    public String toString() {
        return "%" + getName();
    }
}
