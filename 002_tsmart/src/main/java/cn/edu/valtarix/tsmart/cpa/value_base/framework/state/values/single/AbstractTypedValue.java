package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.util.data.Ternary;

/**
 * A value with its type and whether it may be poison.
 */
public abstract class AbstractTypedValue implements IValue {
    protected final Type type;
    protected final Ternary isPoison;

    protected AbstractTypedValue(Type type, Ternary isPoison) {
        this.type = type;
        this.isPoison = isPoison;
    }

    @Override
    public Type getType() {
        return type;
    }
}
