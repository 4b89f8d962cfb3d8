/*
 * Computes successor constraint states edge by edge. It reads the access-path state of the value
 * analysis out of the other states and uses it to name operands. A comparison or switch case on an
 * assume edge becomes an operator pair, then a condition type with a polarity flag, then a
 * condition object that the state adds. Stores use the same access-path lookup to drop conditions.
 * Both paths need a ValueBaseState with an ApAnalysisPlugin substate among the other states.
 */
package cn.edu.valtarix.tsmart.cpa.constraints;

import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.InstructionProperties;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.exceptions.CPATransferException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.Condition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.ConditionType;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.EqualCondition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.GreaterCondition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.LessCondition;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.ApOperator;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.Operator;
import cn.edu.valtarix.tsmart.cpa.constraints.condition.operator.ValueOperator;
import cn.edu.valtarix.tsmart.cpa.value_base.ValueBaseState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApAnalysisPlugin;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApState;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ApStateUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Only assume edges add constraints; a store drops the conditions on the stored slot's content,
 * every other supported edge passes the state on unchanged.
 */
public class ConstraintsTransferRelation extends SingleEdgeTransferRelation {
    @Override
    public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(AbstractState pCurrentState,
            List<AbstractState> pOtherStates, Precision pPrecision, CFAEdge pCfaEdge) throws CPAException,
            InterruptedException {
        // States are immutable, so newState starts as the current state and is only replaced by
        // derived copies.
        ConstraintsState newState = (ConstraintsState) pCurrentState;
        switch (pCfaEdge.getEdgeType()) {
            // These edge kinds carry no comparison and no store, so their one successor is the
            // current state itself.
            case LOOP_SUMMARY_EDGE:
            case FUNCTION_CALL_EDGE:
            case FUNCTION_RETURN_EDGE:
            case FUNCTION_SUMMARY_EDGE:
            case PHI_EDGE:
            case BLANK_EDGE:
            case GLOBAL_DECL_EDGE:
                return Collections.singletonList(newState);
            case INSTRUCTION_EDGE:
                Instruction inst = ((InstructionEdge) pCfaEdge).getInstruction();
                // Any instruction other than a store leaves the conditions as they are.
                if (inst instanceof StoreInst) {
                    // The slot gets a new value, so a later load that names the slot's content by
                    // the slot no longer means the value the held conditions are about.
                    ApState apState = (ApState) AbstractStates.extractStateByType(pOtherStates, ValueBaseState.class)
                            .getSubstateByPlugin(ApAnalysisPlugin.class);
                    // Operand 1 is the address written to. Every access path it may name is
                    // cleared, so with two possible slots the conditions on both are dropped. The
                    // dereference is typed by operand 0, the stored value.
                    for (AccessPath slot : getAccessPath(inst.getOperand(1), apState)) {
                        newState = newState.withoutConditionsOn(new ApOperator(slot.deref(inst.getOperand(0).getType())));
                    }
                }
                // A store also yields exactly one successor, possibly holding fewer conditions.
                return Collections.singletonList(newState);
            case ASSUME_EDGE:
                return handleAssumeEdge(newState, (AssumeEdge) pCfaEdge, pOtherStates);
            default:
                // Any edge type not listed above stops the analysis with an exception.
                throw new UnsupportedOperationException("Unhandled edge type " + pCfaEdge.getEdgeType());
        }
    }

    /**
     * Returns at most one state; an empty list means the assumed branch cannot be taken.
     */
    public List<ConstraintsState> handleAssumeEdge(ConstraintsState pState, AssumeEdge pEdge,
            List<AbstractState> pOtherStates) {
        ConstraintsState newState = pState;
        // Expects a ValueBaseState among the other states; its access-path substate resolves the
        // compared values.
        ValueBaseState valueBaseState = AbstractStates.extractStateByType(pOtherStates, ValueBaseState.class);
        ApState apState = (ApState) valueBaseState.getSubstateByPlugin(ApAnalysisPlugin.class);
        AssumeCondition assumeCondition = pEdge.getCondition();
        if (assumeCondition instanceof AssumeCondition.BranchAssumeCondition) {
            Value expression = ((AssumeCondition.BranchAssumeCondition) assumeCondition).getExpression();
            boolean truthAssumption = ((AssumeCondition.BranchAssumeCondition) assumeCondition).getTruthAssumption();
            if (expression instanceof ConstantInt) {
                // constant -> boolean, constraints unchanged.
                boolean result = !((ConstantInt) expression).isZero() == truthAssumption;
                // A nonzero constant counts as true. For example, a constant 0 on the true branch
                // gives result false and prunes the branch, while on the false branch it passes
                // the state on.
                if (result) {
                    return Collections.singletonList(newState);
                } else {
                    return Collections.emptyList();
                }
            } else if (expression instanceof CmpInst) {
                InstructionProperties.Predicate predicate = ((CmpInst) expression).getPredicate();
                List<Value> operands = ((CmpInst) expression).getOperands();
                assert operands.size() == 2;
                Pair<Operator, Operator> operators = getOperators(operands.get(0), operands.get(1), apState);
                // Null means at least one operand resolved to several access paths; the comparison
                // is then not recorded at all.
                if (operators == null) {
                    return Collections.singletonList(newState);
                }
                // The predicate and the branch polarity are folded into one of three condition
                // types plus a flag.
                Pair<ConditionType, Boolean> typeAndAssumption = getTypeAndAssumption(predicate, truthAssumption);
                // The state may return no successor when the new condition is the opposite of one
                // it already holds.
                return newState.addCondition(getCondition(operators.getFirst(),
                        operators.getSecond(),
                        typeAndAssumption));
            }
            // Other expressions add no constraint
            return Collections.singletonList(newState);
        } else if (assumeCondition instanceof AssumeCondition.SwitchAssumeCondition) {
            // For switch, equal condition is assumed.
            Value decisionValue = ((AssumeCondition.SwitchAssumeCondition) assumeCondition).getDecisionValue();
            Value target = ((AssumeCondition.SwitchAssumeCondition) assumeCondition).getTarget();
            boolean truthAssumption = ((AssumeCondition.SwitchAssumeCondition) assumeCondition).getTruthAssumption();
            // A switch case is kept as an equality between the decision value and the case target,
            // with truthAssumption as its polarity.
            Pair<Operator, Operator> operators = getOperators(decisionValue, target, apState);
            if (operators == null)
                return Collections.singletonList(newState);
            else
                return newState.addCondition(new EqualCondition(operators.getFirst(), operators.getSecond(), truthAssumption));
        } else {
            // Any other kind of assume condition throws.
            throw new UnsupportedOperationException("Unhandled assume condition " + assumeCondition.toString());
        }
    }

    /**
     * getOperators treats an empty result as a plain value and a single path as a tracked
     * location.
     */
    public Set<AccessPath> getAccessPath(Value value, ApState apState) {
        return ApStateUtil.eagerEval(apState, value, true, null);
    }

    /**
     * Each side becomes an ApOperator when it resolves to exactly one access path, and a
     * ValueOperator holding the raw value when it resolves to none. With two or more paths that
     * side stays null, and then the whole result is null. For example, if value2 resolves to two
     * paths, null is returned even when value1 resolved cleanly.
     */
    public Pair<Operator, Operator> getOperators(Value value1, Value value2, ApState apState) {
        Operator operator1 = null;
        Operator operator2 = null;
        Set<AccessPath> operands1 = getAccessPath(value1, apState);
        Set<AccessPath> operands2 = getAccessPath(value2, apState);
        if (operands1.size() == 1) {
            operator1 = new ApOperator(Iterables.getOnlyElement(operands1));
        } else if (operands1.size() == 0) {
            operator1 = new ValueOperator(value1);
        }
        if (operands2.size() == 1) {
            operator2 = new ApOperator(Iterables.getOnlyElement(operands2));
        } else if (operands2.size() == 0) {
            operator2 = new ValueOperator(value2);
        }
        if (operator1 != null && operator2 != null)
            return Pair.of(operator1, operator2);
        else
            return null;
    }

    /**
     * Only three condition types exist, so non-strict comparisons are stored as negations: a <= b
     * becomes GREATER with false (not a > b), and a >= b becomes LESS with false. Signed and
     * unsigned forms map alike.
     */
    public Pair<ConditionType, Boolean> getTypeAndAssumption(InstructionProperties.Predicate predicate, boolean truth) {
        if (truth) {
            switch (predicate) {
                case ICMP_EQ:
                    return Pair.of(ConditionType.EQUAL, true);
                case ICMP_NE:
                    return Pair.of(ConditionType.EQUAL, false);
                case ICMP_SLE:
                case ICMP_ULE:
                    return Pair.of(ConditionType.GREATER, false);
                case ICMP_SGE:
                case ICMP_UGE:
                    return Pair.of(ConditionType.LESS, false);
                case ICMP_SGT:
                case ICMP_UGT:
                    return Pair.of(ConditionType.GREATER, true);
                case ICMP_SLT:
                case ICMP_ULT:
                    return Pair.of(ConditionType.LESS, true);
                default:
                    // Any predicate outside the integer comparisons listed here throws.
                    throw new UnsupportedOperationException("Unhandled predicate " + predicate);
            }
        } else {
            // On the false branch each result has the opposite flag from the true branch; for
            // example, a < b assumed false gives LESS with false, and a <= b assumed false gives
            // GREATER with true.
            switch (predicate) {
                case ICMP_EQ:
                    return Pair.of(ConditionType.EQUAL, false);
                case ICMP_NE:
                    return Pair.of(ConditionType.EQUAL, true);
                case ICMP_SLE:
                case ICMP_ULE:
                    return Pair.of(ConditionType.GREATER, true);
                case ICMP_SGE:
                case ICMP_UGE:
                    return Pair.of(ConditionType.LESS, true);
                case ICMP_SGT:
                case ICMP_UGT:
                    return Pair.of(ConditionType.GREATER, false);
                case ICMP_SLT:
                case ICMP_ULT:
                    return Pair.of(ConditionType.LESS, false);
                default:
                    throw new UnsupportedOperationException("Unhandled predicate " + predicate);
            }
        }
    }

    /**
     * Builds the condition class that matches the type and passes the flag as its polarity;
     * operand order is kept, so the first compared value stays first.
     */
    public Condition getCondition(Operator operator1, Operator operator2, Pair<ConditionType, Boolean> typeAndAssumption) {
        switch (typeAndAssumption.getFirst()) {
            case EQUAL:
                return new EqualCondition(operator1, operator2, typeAndAssumption.getSecond());
            case LESS:
                return new LessCondition(operator1, operator2, typeAndAssumption.getSecond());
            case GREATER:
                return new GreaterCondition(operator1, operator2, typeAndAssumption.getSecond());
            default:
                throw new UnsupportedOperationException("Unhandled condition type " + typeAndAssumption.getFirst());
        }
    }

    @Override
    public Collection<? extends AbstractState> strengthen(AbstractState pCurrentState, List<AbstractState> pOtherStates, @Nullable CFAEdge pCfaEdge, Precision pPrecision) throws CPATransferException, InterruptedException {
        return null;
    }
}
