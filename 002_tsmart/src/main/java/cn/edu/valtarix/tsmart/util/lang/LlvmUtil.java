package cn.edu.valtarix.tsmart.util.lang;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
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
     * The name of the directly called function, or null for an indirect call.
     */
    public static String determineCalledFunctionName(CallInst inst) {
        return inst.getCalledFunction() == null ? null : inst.getCalledFunction().getName();
    }
}
