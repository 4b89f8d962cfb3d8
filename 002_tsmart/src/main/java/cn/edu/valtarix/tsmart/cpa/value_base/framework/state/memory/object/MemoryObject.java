package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.memory.object;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;

/**
 * A piece of memory made by one instruction: a register, a stack slot or a heap block. Objects
 * made by the same instruction are equal and ordered by their function and name.
 */
public abstract class MemoryObject implements Comparable<MemoryObject> {
    private final Instruction site;

    protected MemoryObject(Instruction site) {
        this.site = site;
    }

    public Instruction getSite() {
        return site;
    }

    public String getName() {
        return site.getName();
    }

    public String getFunctionName() {
        return site.getFunction().getName();
    }

    private String key() {
        return getClass().getSimpleName() + ":" + getFunctionName() + ":" + getName();
    }

    @Override
    public int compareTo(MemoryObject that) {
        return key().compareTo(that.key());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((MemoryObject) o).site == site;
    }

    @Override
    public int hashCode() {
        return site.hashCode();
    }

    @Override
    public String toString() {
        return getFunctionName() + ":%" + getName();
    }
}
