package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

/**
 * The start of an access path. Sources are equal when they stand for the same site.
 */
public abstract class ApSource {
    private final Type type;

    protected ApSource(Type type) {
        this.type = type;
    }

    /**
     * The type of the source value, e.g. i8* for the result of malloc.
     */
    public Type getType() {
        return type;
    }

    public abstract ApSourceType getSourceType();
}
