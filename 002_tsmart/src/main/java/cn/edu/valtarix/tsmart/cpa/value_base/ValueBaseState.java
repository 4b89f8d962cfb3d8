/*
 * Bundles one shared memory model with one immutable list of plugin sub-states, where a
 * sub-state's index is its plugin's position in the registry. Class-based lookups ask the registry
 * for that index. Equality and hashing cover the memory and sub-states but not the registry. The
 * dot label prints each sub-state behind its plugin's name.
 */
package cn.edu.valtarix.tsmart.cpa.value_base;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.PluginRegistry;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.ValueBasePlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.model.MemoryModel;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The memory model and one sub-state per registered plugin, in registration order.
 */
public class ValueBaseState implements AbstractState, DotRecordLabelGenerator {
    private final PluginRegistry registry;
    private final MemoryModel memory;
    private final ImmutableList<SubState> substates;

    public ValueBaseState(PluginRegistry registry, MemoryModel memory, List<? extends SubState> substates) {
        this.registry = registry;
        this.memory = memory;
        // The copy keeps later changes to the caller's list out of this state; Guava's copyOf also
        // rejects null elements.
        this.substates = ImmutableList.copyOf(substates);
    }

    public MemoryModel getMemory() {
        return memory;
    }

    public SubState getSubstate(int i) {
        return substates.get(i);
    }

    /**
     * The sub-state of the plugin of the given class, or null when no such plugin is registered.
     */
    public SubState getSubstateByPlugin(Class<? extends ValueBasePlugin> c) {
        // Works only if the constructor got one sub-state per registered plugin, so the registry
        // index is in range.
        return registry.getIndex(c).isPresent() ? substates.get(registry.getIndex(c).get()) : null;
    }

    @Override
    public boolean equals(Object o) {
        // The registry is left out, so equal memory and sub-states compare equal under different
        // registries.
        return o instanceof ValueBaseState && memory.equals(((ValueBaseState) o).memory)
                && substates.equals(((ValueBaseState) o).substates);
    }

    @Override
    public int hashCode() {
        return 31 * memory.hashCode() + substates.hashCode();
    }

    @Override
    public String toDotRecordLabel() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < substates.size(); i++) {
            // Every line, the last included, ends with a newline; registry.getPlugin(i) must exist
            // for each sub-state index.
            sb.append(registry.getPlugin(i).getName()).append(": ")
                    .append(substates.get(i).toDotRecordLabel()).append("\n");
        }
        return sb.toString();
    }
}
