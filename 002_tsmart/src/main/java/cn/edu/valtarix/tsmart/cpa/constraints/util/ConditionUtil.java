package cn.edu.valtarix.tsmart.cpa.constraints.util;

import cn.edu.valtarix.tsmart.cpa.constraints.condition.Condition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.ConditionType;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.Operator;

/**
 * Compares conditions by meaning: a == b is b == a, and a < b is b > a.
 */
public class ConditionUtil {

    /**
     * True when both conditions state the same thing.
     */
    public static boolean equals(Condition c1, Condition c2) {
        return c1.getAssumption() == c2.getAssumption() && sameRelation(c1, c2);
    }

    /**
     * True when both conditions cannot hold together: one relation held and negated, or two
     * different relations (==, <, >) held between the same operators.
     */
    public static boolean opposites(Condition c1, Condition c2) {
        if (sameRelation(c1, c2)) {
            return c1.getAssumption() != c2.getAssumption();
        }
        return c1.getAssumption() && c2.getAssumption() && sameOperators(c1, c2);
    }

    private static boolean sameRelation(Condition c1, Condition c2) {
        Operator a = c1.getOperator1();
        Operator b = c1.getOperator2();
        if (c1.getType() == c2.getType() && a.equals(c2.getOperator1()) && b.equals(c2.getOperator2())) {
            return true;
        }
        // Swapped operators: == stays ==, < becomes > and > becomes <.
        return mirror(c1.getType()) == c2.getType() && a.equals(c2.getOperator2()) && b.equals(c2.getOperator1());
    }

    private static boolean sameOperators(Condition c1, Condition c2) {
        return (c1.getOperator1().equals(c2.getOperator1()) && c1.getOperator2().equals(c2.getOperator2()))
                || (c1.getOperator1().equals(c2.getOperator2()) && c1.getOperator2().equals(c2.getOperator1()));
    }

    private static ConditionType mirror(ConditionType type) {
        switch (type) {
            case LESS:
                return ConditionType.GREATER;
            case GREATER:
                return ConditionType.LESS;
            default:
                return type;
        }
    }
}
