package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin.SubState;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Access paths of values: for each register (or argument) the paths its value may be, and for
 * each memory location (itself a path) the paths stored there. A location without entry holds
 * what it held when the analysis started: the location's own dereference.
 */
public class ApState implements SubState {
    private final ImmutableMap<Value, ImmutableSet<AccessPath>> registers;
    private final ImmutableMap<AccessPath, ImmutableSet<AccessPath>> memory;

    public ApState() {
        this(ImmutableMap.of(), ImmutableMap.of());
    }

    private ApState(Map<Value, ImmutableSet<AccessPath>> registers, Map<AccessPath, ImmutableSet<AccessPath>> memory) {
        this.registers = ImmutableMap.copyOf(registers);
        this.memory = ImmutableMap.copyOf(memory);
    }

    /**
     * The paths of the register's value, or null when nothing is known about it.
     */
    public Set<AccessPath> getRegister(Value register) {
        return registers.get(register);
    }

    /**
     * The paths stored at the location, or null when it holds its initial content.
     */
    public Set<AccessPath> getContent(AccessPath location) {
        return memory.get(location);
    }

    /**
     * For a path that dereferences a location (as a load gives it), the paths stored at that
     * location; null when the path is no such dereference or the location holds its initial
     * content.
     */
    public Set<AccessPath> getLoadedContent(AccessPath loaded) {
        for (Map.Entry<AccessPath, ImmutableSet<AccessPath>> e : memory.entrySet()) {
            if (e.getKey().deref(loaded.getType()).equals(loaded)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * An empty set forgets the register.
     */
    public ApState withRegister(Value register, Set<AccessPath> paths) {
        Map<Value, ImmutableSet<AccessPath>> r = Maps.newHashMap(registers);
        if (paths.isEmpty()) {
            r.remove(register);
        } else {
            r.put(register, ImmutableSet.copyOf(paths));
        }
        return new ApState(r, memory);
    }

    /**
     * An empty set gives the location back its initial content.
     */
    public ApState withContent(AccessPath location, Set<AccessPath> paths) {
        Map<AccessPath, ImmutableSet<AccessPath>> m = Maps.newHashMap(memory);
        if (paths.isEmpty()) {
            m.remove(location);
        } else {
            m.put(location, ImmutableSet.copyOf(paths));
        }
        return new ApState(registers, m);
    }

    /**
     * Registers: union of both sides. Memory: only locations known on both sides, with the union
     * of their contents.
     */
    public ApState join(ApState other) {
        Map<Value, ImmutableSet<AccessPath>> r = Maps.newHashMap(registers);
        other.registers.forEach((k, v) -> r.merge(k, v, (a, b) -> ImmutableSet.copyOf(Sets.union(a, b))));
        Map<AccessPath, ImmutableSet<AccessPath>> m = Maps.newHashMap();
        memory.forEach((k, v) -> {
            if (other.memory.containsKey(k)) {
                m.put(k, ImmutableSet.copyOf(Sets.union(v, other.memory.get(k))));
            }
        });
        ApState joined = new ApState(r, m);
        return joined.equals(other) ? other : joined;
    }

    public boolean isLessOrEqual(ApState other) {
        for (Map.Entry<Value, ImmutableSet<AccessPath>> e : registers.entrySet()) {
            Set<AccessPath> o = other.registers.get(e.getKey());
            if (o == null || !o.containsAll(e.getValue())) {
                return false;
            }
        }
        for (Map.Entry<AccessPath, ImmutableSet<AccessPath>> e : other.memory.entrySet()) {
            Set<AccessPath> mine = memory.get(e.getKey());
            if (mine == null || !e.getValue().containsAll(mine)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApState && registers.equals(((ApState) o).registers)
                && memory.equals(((ApState) o).memory);
    }

    @Override
    public int hashCode() {
        return 31 * registers.hashCode() + memory.hashCode();
    }

    @Override
    public String toDotRecordLabel() {
        return Joiner.on(", ").withKeyValueSeparator("=").join(memory);
    }

    @Override
    public String toString() {
        return registers + " " + memory;
    }
}
