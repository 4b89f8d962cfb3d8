/*
 * Wraps a native LLVM type owned by a module; create picks a subclass from the LLVM type kind, so
 * most of the is...Ty tests are instanceof checks on that subclass.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMTypeRef;

/**
 * A type of an LLVM module. It prints as LLVM prints it.
 */
public class Type {

    protected final LLVMTypeRef ref;
    protected final LlvmModule module;

    Type(LLVMTypeRef pRef, LlvmModule pModule) {
        ref = pRef;
        module = pModule;
    }

    /**
     * Integer, pointer, struct, array and function kinds get their own subclass; every other kind,
     * void included, becomes a plain Type.
     */
    static Type create(LLVMTypeRef t, LlvmModule m) {
        int kind = LLVMGetTypeKind(t);
        if (kind == LLVMIntegerTypeKind) {
            return new IntegerType(t, m);
        } else if (kind == LLVMPointerTypeKind) {
            return new PointerType(t, m);
        } else if (kind == LLVMStructTypeKind) {
            return new StructType(t, m);
        } else if (kind == LLVMArrayTypeKind) {
            return new ArrayType(t, m);
        } else if (kind == LLVMFunctionTypeKind) {
            return new FunctionType(t, m);
        }
        return new Type(t, m);
    }

    public boolean isIntegerTy() {
        return this instanceof IntegerType;
    }

    /**
     * Void has no subclass, so this one asks LLVM for the kind directly.
     */
    public boolean isVoidTy() {
        return LLVMGetTypeKind(ref) == LLVMVoidTypeKind;
    }

    public boolean isPointerTy() {
        return this instanceof PointerType;
    }

    public boolean isStructTy() {
        return this instanceof StructType;
    }

    public boolean isArrayTy() {
        return this instanceof ArrayType;
    }

    /**
     * Pointee type of a typed pointer.
     */
    public Type getPointerElementType() {
        return module.wrapType(LLVMGetElementType(ref));
    }

    public Type getArrayElementType() {
        return module.wrapType(LLVMGetElementType(ref));
    }

    public long getArrayNumElements() {
        return LLVMGetArrayLength(ref);
    }

    /**
     * Allocation size in bytes under the module's data layout.
     */
    public long sizeInBytes() {
        // This is the ABI size from the module's data layout, which counts padding.
        return LLVMABISizeOfType(module.getDataLayout(), ref);
    }

    @Override
    public String toString() {
        // LLVM allocates the printed text; Value.message copies it into a Java string and frees
        // it.
        return Value.message(LLVMPrintTypeToString(ref));
    }
}
