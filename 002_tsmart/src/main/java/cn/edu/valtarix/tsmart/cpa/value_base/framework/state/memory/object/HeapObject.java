package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;

/**
 * A heap block, named by the allocating call.
 */
public class HeapObject extends MemoryObject {
    public HeapObject(CallInst site) {
        super(site);
    }

    public CallInst getAllocationSite() {
        return (CallInst) getSite();
    }
}
