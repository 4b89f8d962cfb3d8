/*
 * Root of the base-address types that tell global, stack and heap memory apart. Global and stack
 * bases are single instances held in static fields and returned by the two factories, while heap
 * bases are created per allocation site. Subclasses must define equals and report their
 * MemorySource.
 */
package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

public abstract class BaseAddress implements Comparable<BaseAddress> {
    private static final KnownBaseAddress GLOBAL_MEM_START = new GlobalAddress();
    private static final KnownBaseAddress STACK_MEM_START = new StackAddress();

    public static BaseAddress startOfGlobal() {
        return GLOBAL_MEM_START;
    }

    public static BaseAddress startOfStack(){
        return STACK_MEM_START;
    }

    /**
     * Redeclared abstract so that every subclass has to state its own equality.
     */
    @Override
    public abstract boolean equals(Object that);

    public abstract MemorySource getSource();
}
