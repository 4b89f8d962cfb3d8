/*
 * Base for a relation between two operators with a polarity flag. Subclasses fix the relation
 * through getType. Equality, hashing and printing combine the type, both operators in order, and
 * the flag.
 */
package cn.edu.valtarix.tsmart.cpa.constraints.condition;

import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.Operator;

import java.util.Objects;

/**
 * "operator1 relation operator2" when the assumption is true, its negation when it is false.
 */
public abstract class Condition {
    private final Operator operator1;
    private final Operator operator2;
    private final boolean assumption;

    protected Condition(Operator operator1, Operator operator2, boolean assumption) {
        this.operator1 = operator1;
        this.operator2 = operator2;
        this.assumption = assumption;
    }

    public abstract ConditionType getType();

    public Operator getOperator1() {
        return operator1;
    }

    public Operator getOperator2() {
        return operator2;
    }

    public boolean getAssumption() {
        return assumption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Condition)) return false;
        Condition that = (Condition) o;
        // The relation is compared through getType rather than the class. The operators are
        // compared in order, so "a == b" and "b == a" are different conditions.
        return getType() == that.getType() && assumption == that.assumption
                && operator1.equals(that.operator1) && operator2.equals(that.operator2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), operator1, operator2, assumption);
    }

    @Override
    public String toString() {
        String s = operator1 + " " + getType().getSymbol() + " " + operator2;
        // With a false assumption the relation prints negated, e.g. "!(x < y)".
        return assumption ? s : "!(" + s + ")";
    }
}
