package cn.edu.valtarix.tsmart.cpa.memory.graphs.address;

/**
 * Which memory an address lies in.
 */
public enum MemorySource {
    GLOBAL, STACK, HEAP
}
