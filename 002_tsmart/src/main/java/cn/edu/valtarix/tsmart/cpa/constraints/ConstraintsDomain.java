package cn.edu.valtarix.tsmart.cpa.constraints;

import cn.edu.valtarix.sse.common.collect.PersistentLinkedList;
import cn.edu.valtarix.sse.common.collect.PersistentList;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.Condition;

/**
 * Orders states by their sets of path conditions: more conditions describe fewer program states,
 * so they sit lower.
 */
public class ConstraintsDomain implements AbstractDomain {
    private static final ConstraintsDomain INSTANCE = new ConstraintsDomain();

    public static ConstraintsDomain getInstance() {
        return INSTANCE;
    }

    /**
     * Join keeps only conditions held by both states, in the reverse of cs1's order. Example:
     * [a, b, c] joined with [b, c, d] gives [c, b]. When every condition of cs2 is kept, cs2 itself
     * is returned.
     */
    @Override
    public AbstractState join(AbstractState pState1, AbstractState pState2) throws CPAException, InterruptedException {
        ConstraintsState cs1 = (ConstraintsState) pState1;
        ConstraintsState cs2 = (ConstraintsState) pState2;
        // Sharing the same list object means the states are equal, so the intersection is skipped.
        if (cs1 == cs2 || cs1.getPathConditions() == cs2.getPathConditions()) {
            // Same state
            return cs2;
        } else {
            PersistentList<Condition> newList = PersistentLinkedList.of();
            for (Condition condition : cs1.getPathConditions()) {
                if (cs2.getPathConditions().contains(condition)) {
                    newList = newList.with(condition);
                }
            }
            if (newList.containsAll(cs2.getPathConditions())) {
                return cs2;
            } else {
                return new ConstraintsState(newList);
            }
        }
    }

    /**
     * New state is covered when it holds every condition of the reached state, e.g. [a, b] is
     * covered by [a].
     */
    @Override
    public boolean isLessOrEqual(AbstractState pNewState, AbstractState pReachedState) throws CPAException,
            InterruptedException {
        PersistentList<Condition> list1 = ((ConstraintsState) pNewState).getPathConditions();
        PersistentList list2 = ((ConstraintsState) pReachedState).getPathConditions();
        // A shorter list cannot contain all of the reached conditions.
        if (list1.size() < list2.size()) {
            return false; // new state contains less constraints
        } else {
            if (list1.containsAll(list2)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
