/*
 * Owns the parsed native module and maps each native value and type to a single wrapper object.
 * wrap and wrapType look up the cache by native address and create a wrapper on a miss. create
 * picks the subclass from LLVM's value kind, then from the opcode of a constant expression or
 * instruction, and the wrapper classes call back into these methods to reach related values. The
 * function and global lists are read fresh from LLVM on each call, while the slots of unnamed
 * globals are computed once.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMModuleRef;
import org.bytedeco.llvm.LLVM.LLVMTargetDataRef;
import org.bytedeco.llvm.LLVM.LLVMTypeRef;
import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed LLVM module. It keeps one wrapper per native value and type, so the same value always
 * comes back as the same object.
 */
public class LlvmModule {

    private final LLVMModuleRef ref;
    private final LLVMTargetDataRef dataLayout;
    /**
     * Keyed by native address, so two references to the same native value yield the very same
     * wrapper object.
     */
    private final Map<Long, Value> values = new HashMap<>();
    private final Map<Long, Type> types = new HashMap<>();
    /**
     * Null until the first globalSlot call, then filled once.
     */
    private Map<Value, Integer> globalSlots;

    LlvmModule(LLVMModuleRef pRef) {
        ref = pRef;
        dataLayout = LLVMGetModuleDataLayout(pRef);
    }

    LLVMTargetDataRef getDataLayout() {
        return dataLayout;
    }

    public List<LlvmFunction> getFunctionList() {
        List<LlvmFunction> result = new ArrayList<>();
        // The walk ends on either a null Java reference or a reference whose native address is
        // null.
        for (LLVMValueRef f = LLVMGetFirstFunction(ref); f != null && !f.isNull();
             f = LLVMGetNextFunction(f)) {
            result.add((LlvmFunction) wrap(f));
        }
        return result;
    }

    public List<GlobalVariable> getGlobalList() {
        List<GlobalVariable> result = new ArrayList<>();
        for (LLVMValueRef g = LLVMGetFirstGlobal(ref); g != null && !g.isNull();
             g = LLVMGetNextGlobal(g)) {
            result.add((GlobalVariable) wrap(g));
        }
        return result;
    }

    /**
     * Slot number of an unnamed global, counted over unnamed variables then unnamed functions,
     * as LLVM prints them.
     */
    int globalSlot(Value global) {
        if (globalSlots == null) {
            globalSlots = new HashMap<>();
            // Variables are numbered before functions, so with one unnamed variable and one
            // unnamed function, the variable gets slot 0 and the function slot 1.
            List<Value> globals = new ArrayList<>(getGlobalList());
            globals.addAll(getFunctionList());
            for (Value g : globals) {
                if (g.rawName().isEmpty()) {
                    globalSlots.put(g, globalSlots.size());
                }
            }
        }
        // -1 for a named global.
        Integer slot = globalSlots.get(global);
        return slot == null ? -1 : slot;
    }

    Value wrap(LLVMValueRef v) {
        // A null native reference maps to null, so an absent operand, such as the initializer of
        // an external variable, comes back as null.
        if (v == null || v.isNull()) {
            return null;
        }
        Value result = values.get(v.address());
        if (result == null) {
            result = create(v);
            values.put(v.address(), result);
        }
        return result;
    }

    Type wrapType(LLVMTypeRef t) {
        if (t == null || t.isNull()) {
            return null;
        }
        Type result = types.get(t.address());
        if (result == null) {
            result = Type.create(t, this);
            types.put(t.address(), result);
        }
        return result;
    }

    private Value create(LLVMValueRef v) {
        int kind = LLVMGetValueKind(v);
        if (kind == LLVMArgumentValueKind) {
            return new Argument(v, this);
        } else if (kind == LLVMBasicBlockValueKind) {
            return new BasicBlock(v, this);
        } else if (kind == LLVMFunctionValueKind) {
            return new LlvmFunction(v, this);
        } else if (kind == LLVMGlobalVariableValueKind) {
            return new GlobalVariable(v, this);
        } else if (kind == LLVMConstantIntValueKind) {
            return new ConstantInt(v, this);
        } else if (kind == LLVMConstantPointerNullValueKind) {
            return new ConstantPointerNull(v, this);
        } else if (kind == LLVMConstantExprValueKind) {
            int op = LLVMGetConstOpcode(v);
            if (op == LLVMGetElementPtr) {
                return new GetElementPtrConstantExpr(v, this);
            } else if (isCast(op)) {
                return new UnaryConstantExpr(v, this);
            }
            return new Constant(v, this);
        } else if (kind == LLVMInstructionValueKind) {
            return Instruction.create(v, this);
        } else if (LLVMIsAConstant(v) != null && !LLVMIsAConstant(v).isNull()) {
            return new Constant(v, this);
        }
        return new Value(v, this);
    }

    /**
     * The conversion opcodes whose constant expressions are wrapped as UnaryConstantExpr.
     */
    static boolean isCast(int op) {
        return op == LLVMTrunc || op == LLVMZExt || op == LLVMSExt || op == LLVMFPToUI
                || op == LLVMFPToSI || op == LLVMUIToFP || op == LLVMSIToFP || op == LLVMFPTrunc
                || op == LLVMFPExt || op == LLVMPtrToInt || op == LLVMIntToPtr || op == LLVMBitCast
                || op == LLVMAddrSpaceCast;
    }
}
