/*
 * Exception for memory-model failures; it extends CPAException, so code that catches CPAException
 * also catches it, and its three constructors forward message, cause or both.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.framework.common.exception;

import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

public class MemoryModelException extends CPAException {


    public MemoryModelException(String msg) {
        super(msg);
    }

    public MemoryModelException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MemoryModelException(Throwable cause) {
        super(cause);
    }
}
