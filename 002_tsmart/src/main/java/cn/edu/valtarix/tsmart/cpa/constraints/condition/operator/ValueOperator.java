package cn.edu.valtarix.tsmart.cpa.constraints.condition.operator;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;

/**
 * An LLVM value as it is (a constant, or a register no access path is known for).
 */
public class ValueOperator implements Operator {
    private final Value value;

    public ValueOperator(Value value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueOperator && value.equals(((ValueOperator) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
