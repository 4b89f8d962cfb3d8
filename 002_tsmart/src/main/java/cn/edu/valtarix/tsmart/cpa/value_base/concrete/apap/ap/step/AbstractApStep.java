/*
 * Base for access-path steps that holds the LLVM type given at construction and returns it from
 * getType.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

public abstract class AbstractApStep implements ApStep {
    private final Type type;

    public AbstractApStep(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
