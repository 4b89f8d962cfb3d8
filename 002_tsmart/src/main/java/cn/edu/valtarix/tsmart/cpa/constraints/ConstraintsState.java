/*
 * Keeps one path's conditions in a persistent list and never changes it; each operation yields a
 * successor state instead. Adding a condition can prune the path, reuse this state, or build a new
 * list capped by a limit shared through a static field. A store can also drop the conditions that
 * mention a slot. Equality and hashing depend on the list alone.
 */
package cn.edu.valtarix.tsmart.cpa.constraints;

import cn.edu.valtarix.sse.common.collect.PersistentLinkedList;
import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.defaults.DefaultAbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.Condition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.Operator;
import cn.edu.valtarix.tsmart.cpa.constraints.util.ConditionUtil;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ConstraintsState extends DefaultAbstractState implements AbstractState, Graphable,
        DotRecordLabelGenerator {
    /**
     * Set by the analysis constructor and shared by every instance, so all states use the same
     * cap.
     */
    private static int maxConNum;
    protected final PersistentList<Condition> pathConditions;

    public ConstraintsState() {
        this.pathConditions = PersistentLinkedList.of();
    }

    public ConstraintsState(PersistentList<Condition> pPathConditions) {
        this.pathConditions = pPathConditions;
    }

    public static void setMaxConNum(int maxConNum) {
        ConstraintsState.maxConNum = maxConNum;
    }

    /**
     * Returns an empty list when the path becomes infeasible, this state when the condition is
     * already held, and otherwise one new state.
     */
    public List<ConstraintsState> addCondition(Condition pCondition) {
        for (Condition condition : pathConditions) {
            // The first held condition that is either the opposite of or equal to the new one
            // decides the result, and the scan stops there.
            if (ConditionUtil.opposites(condition, pCondition)) {
                // c1 ^ c2 == false
                return Collections.emptyList();
            } else if (ConditionUtil.equals(condition, pCondition)) {
                // Already contains the condition
                return Collections.singletonList(this);
            }
        }

        PersistentList<Condition> newList;
        // At the cap, the element at index 0 is removed before adding, so the size stays at the
        // limit: with a cap of 10 and 10 held, the removal leaves 9 and the add gives 10.
        if (pathConditions.size() >= maxConNum) {
            newList = pathConditions.without(pathConditions.get(0));
        } else {
            newList = pathConditions;
        }
        newList = newList.with(pCondition);
        return Collections.singletonList(new ConstraintsState(newList));
    }

    /**
     * This state without the conditions that compare the given operator.
     */
    public ConstraintsState withoutConditionsOn(Operator operator) {
        PersistentList<Condition> kept = pathConditions;
        for (Condition condition : pathConditions) {
            if (condition.getOperator1().equals(operator) || condition.getOperator2().equals(operator)) {
                kept = kept.without(condition);
            }
        }
        // Returning this when nothing was removed keeps the same list object, which lets the
        // domain's join take its same-list shortcut.
        return kept == pathConditions ? this : new ConstraintsState(kept);
    }

    public PersistentList<Condition> getPathConditions() {
        return pathConditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConstraintsState that = (ConstraintsState) o;

        // The cap is static and plays no part here; only the two lists are compared.
        return pathConditions.equals(that.pathConditions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pathConditions);
    }

    @Override
    public String toDotRecordLabel() {
        // Puts a header above one condition per line; an empty state gives only the header and a
        // newline.
        return "ConstraintsState: \n" + Joiner.on("\n").join(pathConditions);
    }

    @Override
    public String toDotLabel() {
        return "";
    }

    @Override
    public boolean shouldBeHighlighted() {
        return false;
    }
}
