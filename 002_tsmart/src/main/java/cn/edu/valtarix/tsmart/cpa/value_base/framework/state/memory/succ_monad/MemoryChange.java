package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.succ_monad;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The memory operations of one edge, in the order they were made.
 */
public class MemoryChange {
    private final List<MemoryOperation> history = Lists.newArrayList();

    public void add(MemoryOperation operation) {
        history.add(operation);
    }

    public List<MemoryOperation> getHistory() {
        return history;
    }
}
