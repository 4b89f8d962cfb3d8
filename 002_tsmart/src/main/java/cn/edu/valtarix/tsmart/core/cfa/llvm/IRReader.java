package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

import cn.edu.valtarix.tsmart.core.exceptions.ParserException;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.llvm.LLVM.LLVMMemoryBufferRef;
import org.bytedeco.llvm.LLVM.LLVMModuleRef;

/**
 * Reads an LLVM module from a bitcode (.bc) or text (.ll) file.
 */
public class IRReader {

    public LlvmModule parseBytecodeFile(String filename, Context context) throws ParserException {
        LLVMMemoryBufferRef buffer = new LLVMMemoryBufferRef();
        BytePointer error = new BytePointer();
        if (LLVMCreateMemoryBufferWithContentsOfFile(new BytePointer(filename), buffer, error) != 0) {
            throw new ParserException("cannot read " + filename + ": " + Value.message(error));
        }
        LLVMModuleRef module = new LLVMModuleRef();
        // The buffer is owned and freed by the parser.
        if (LLVMParseIRInContext(context.ref(), buffer, module, error) != 0) {
            throw new ParserException("cannot parse " + filename + ": " + Value.message(error));
        }
        return new LlvmModule(module);
    }
}
