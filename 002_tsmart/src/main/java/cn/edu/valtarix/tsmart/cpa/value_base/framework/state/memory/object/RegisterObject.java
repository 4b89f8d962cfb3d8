package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;

/**
 * The register an instruction writes its result to.
 */
public class RegisterObject extends MemoryObject {
    public RegisterObject(Instruction inst) {
        super(inst);
    }
}
