package cn.edu.valtarix.tsmart.cpa.memory.values.tmptypes;

/**
 * A value stored in the memory graph.
 */
public interface MgExpression {
    long getByteSize();
}
