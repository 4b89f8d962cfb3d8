package cn.edu.valtarix.tsmart.util.lang;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.PointerType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StructType;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;

import com.google.common.base.Optional;

/**
 * Small questions about LLVM values and types.
 */
public class LlvmUtil {

    /**
     * The value of an integer constant, absent for any other value.
     */
    public static Optional<Long> constToInt(Value value) {
        if (value instanceof ConstantInt) {
            return Optional.of(((ConstantInt) value).getValue().getValue().longValue());
        }
        return Optional.absent();
    }

    public static long byteSize(Type type) {
        return type.sizeInBytes();
    }

    /**
     * The byte offset of element index inside the type: for a struct the sizes of the fields
     * before it (padding is not counted), for an array index times the element size.
     */
    public static long calculateOffsetByTypeAndIndex(Type type, long index) {
        if (type.isStructTy()) {
            StructType structType = (StructType) type;
            long offset = 0;
            for (int i = 0; i < index; i++) {
                offset += structType.getElementType(i).sizeInBytes();
            }
            return offset;
        } else if (type.isArrayTy()) {
            return index * type.getArrayElementType().sizeInBytes();
        }
        return index * type.sizeInBytes();
    }

    /**
     * The type of element index: a struct's field, an array's element; other types stay.
     */
    public static Type extractInnerTypeByIndex(Type type, long index) {
        if (type.isStructTy()) {
            return ((StructType) type).getElementType((int) index);
        } else if (type.isArrayTy()) {
            return type.getArrayElementType();
        }
        return type;
    }

    /**
     * The byte offset a getelementptr adds to its pointer: the first index scales by the pointee
     * size, each later index adds its field or element offset and steps into the inner type.
     * Absent when an index is not constant.
     */
    public static Optional<Long> gepOffset(GetElementPtrInst inst) {
        Type type = ((PointerType) inst.getPointerOperandType()).getPointerElementType();
        Optional<Long> first = constToInt(inst.getOperand(1));
        if (!first.isPresent()) {
            return Optional.absent();
        }
        long offset = first.get() * byteSize(type);
        for (int i = 1; i < inst.getNumIndices(); i++) {
            Optional<Long> index = constToInt(inst.getOperand(i + 1));
            if (!index.isPresent()) {
                return Optional.absent();
            }
            offset += calculateOffsetByTypeAndIndex(type, index.get());
            type = extractInnerTypeByIndex(type, index.get());
        }
        return Optional.of(offset);
    }

    /**
     * The name of the directly called function, or null for an indirect call.
     */
    public static String determineCalledFunctionName(CallInst inst) {
        return inst.getCalledFunction() == null ? null : inst.getCalledFunction().getName();
    }
}
