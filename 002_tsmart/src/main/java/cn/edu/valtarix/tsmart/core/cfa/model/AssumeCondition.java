/*
 * Holds the condition guarding one side of a branch or one switch case, together with the
 * instruction it came from. AssumeEdge builds one of the two nested kinds and uses its toString
 * text as both the edge's raw code and its LLVM code. The text format here is therefore what
 * appears in edge descriptions.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;

public abstract class AssumeCondition {
    /**
     * Instruction that contains the assumption.
     */
    protected Instruction instruction;

    public static class BranchAssumeCondition extends AssumeCondition {

        private Value expression;

        /**
         * The branch is taken if the expression evaluates to the value of truthAssumption.
         */
        private boolean truthAssumption;

        public BranchAssumeCondition(Instruction instruction,
                                     Value expression,
                                     boolean truthAssumption) {
            super(instruction);
            this.expression = expression;
            this.truthAssumption = truthAssumption;
        }

        public Value getExpression() {
            return expression;
        }

        public boolean getTruthAssumption() {
            return truthAssumption;
        }

        @Override
        public String toString() {
            // A false assumption wraps the expression, so a branch on c gives c for the taken side
            // and !(c) for the other.
            if (truthAssumption) {
                return expression.toString();
            } else {
                return "!(" + expression.toString() + ")";
            }
        }
    }

    public static class SwitchAssumeCondition extends AssumeCondition {

        private Value decisionValue;
        private Value target;

        /**
         * Whether this case assumes the decision value to be equal to the target.
         */
        private boolean truthAssumption;

        public SwitchAssumeCondition(Instruction instruction,
                                     Value decisionValue,
                                     Value target,
                                     boolean truthAssumption) {
            super(instruction);

            this.decisionValue = decisionValue;
            this.target = target;
            this.truthAssumption = truthAssumption;
        }

        public Value getDecisionValue() {
            return decisionValue;
        }

        public Value getTarget() {
            return target;
        }

        public boolean getTruthAssumption() {
            return truthAssumption;
        }

        @Override
        public String toString() {
            // With decision value x and target 3, a true assumption prints x==3 and a false one
            // prints x!=3, the case where x differs from that target.
            if (truthAssumption) {
                return decisionValue.toString() + "==" + target.toString();
            } else {
                return decisionValue.toString() + "!=" + target.toString();
            }
        }
    }

    public AssumeCondition(Instruction instruction) {
        this.instruction = instruction;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    /**
     * Redeclared abstract so each kind must give its own text, which becomes the edge's code.
     */
    @Override
    public abstract String toString();
}
