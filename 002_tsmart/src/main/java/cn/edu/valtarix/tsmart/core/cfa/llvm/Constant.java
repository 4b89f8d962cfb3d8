package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import org.bytedeco.llvm.LLVM.LLVMValueRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A constant. It prints as LLVM prints it without the leading type, as in "null" or
 * "getelementptr inbounds (...)".
 */
public class Constant extends Value {

    Constant(LLVMValueRef pRef, LlvmModule pModule) {
        super(pRef, pModule);
    }

    /**
     * The elements of a constant array or vector of data (as a string constant): one ConstantInt
     * per character. Other constants give their operands.
     */
    @Override
    public List<Value> getOperands() {
        if (isNull(LLVMIsAConstantDataSequential(ref))) {
            return super.getOperands();
        }
        List<Value> result = new ArrayList<>();
        int n = LLVMGetArrayLength(LLVMTypeOf(ref));
        for (int i = 0; i < n; i++) {
            result.add(module.wrap(LLVMGetAggregateElement(ref, i)));
        }
        return result;
    }

    @Override
    public String toString() {
        String text = message(LLVMPrintValueToString(ref));
        String type = getType().toString() + " ";
        return text.startsWith(type) ? text.substring(type.length()) : text;
    }
}
