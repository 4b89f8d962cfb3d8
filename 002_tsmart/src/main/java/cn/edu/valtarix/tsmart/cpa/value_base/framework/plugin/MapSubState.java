/*
 * Sub-state holding three persistent maps from MemoryRange to a value type V, one each for global,
 * heap and stack memory. Each map starts as an empty PathCopyingPersistentTreeMap.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

import cn.edu.valtarix.sse.common.collect.PathCopyingPersistentTreeMap;
import cn.edu.valtarix.sse.common.collect.PersistentMap;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.loc.MemoryRange;

public class MapSubState<V> implements SubState {
    /**
     * Each instance starts from its own empty map; the field is final, so it keeps that same map
     * reference.
     */
    private final PersistentMap<MemoryRange, V> global = PathCopyingPersistentTreeMap.of();
    private final PersistentMap<MemoryRange, V> heap = PathCopyingPersistentTreeMap.of();
    private final PersistentMap<MemoryRange, V> stack = PathCopyingPersistentTreeMap.of();

    @Override
    public String toDotRecordLabel() {
        return null;
    }
}
