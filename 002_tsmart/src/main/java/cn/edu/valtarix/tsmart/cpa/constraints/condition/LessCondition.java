/*
 * A Condition of type LESS between two operators, held or negated by the assumption flag;
 * ConditionUtil treats it as GREATER with its operators swapped.
 */
package cn.edu.valtarix.tsmart.cpa.constraints.condition;

import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.Operator;

public class LessCondition extends Condition {
    public LessCondition(Operator operator1, Operator operator2, boolean assumption) {
        super(operator1, operator2, assumption);
    }

    @Override
    public ConditionType getType() {
        return ConditionType.LESS;
    }
}
