package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object.MemoryObject;

/**
 * One change of the memory made by an edge: an object created or removed.
 */
public class MemoryOperation {
    public enum OperationType {
        CREATE, REMOVE
    }

    private final OperationType type;
    private final MemoryObject object;

    public MemoryOperation(OperationType type, MemoryObject object) {
        this.type = type;
        this.object = object;
    }

    public OperationType getType() {
        return type;
    }

    public MemoryObject getObject() {
        return object;
    }
}
