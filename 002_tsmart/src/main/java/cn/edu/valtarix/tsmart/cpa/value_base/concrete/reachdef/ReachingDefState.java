/*
 * Holds the reaching-definitions sub-state, a persistent map from each MemoryRange to the set of
 * instructions recorded for that range.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.reachdef;

import cn.edu.valtarix.sse.common.collect.PersistentMap;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.loc.MemoryRange;

import java.util.Set;

public class ReachingDefState implements SubState {

    /**
     * Key is a memory range and the value is the set of instructions recorded against it; the
     * constructor keeps the reference it is given rather than building its own map.
     */
    private final PersistentMap<MemoryRange, Set<Instruction>> definitions;

    public ReachingDefState(PersistentMap<MemoryRange, Set<Instruction>> definitions) {
        this.definitions = definitions;
    }

    @Override
    public String toDotRecordLabel() {
        return null;
    }
}
