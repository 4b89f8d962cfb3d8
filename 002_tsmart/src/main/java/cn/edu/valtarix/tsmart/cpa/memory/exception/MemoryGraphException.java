package cn.edu.valtarix.tsmart.cpa.memory.exception;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * A failure of the memory graph, e.g. a read it cannot answer.
 */
public class MemoryGraphException extends CPAException {
    public MemoryGraphException(String msg) {
        super(msg);
    }
}
