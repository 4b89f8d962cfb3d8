package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;

/**
 * The stack slot made by an alloca; it lives until its function returns.
 */
public class StackObject extends MemoryObject {
    public StackObject(AllocaInst alloca) {
        super(alloca);
    }
}
