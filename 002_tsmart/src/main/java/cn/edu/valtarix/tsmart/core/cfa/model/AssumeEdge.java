package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

/**
 * An {@link AssumeEdge} represents one side of a branch between
 * two {@link CFANode}s.
 */
public class AssumeEdge extends AbstractControlEdge {
    /**
     * The assumption of the edge.
     */
    protected AssumeCondition condition;

    /**
     * Create an assume edge for a branch.
     *
     * @param pFileLocation The location of the instruction.
     * @param pPredecessor  The predecessor CFANode.
     * @param pSuccessor    The successor CFANode.
     * @param instruction   The instruction.
     * @param expression    The condition expression.
     * @param truthAssume   Which branch does this condition be satisfied.
     * @return The assume edge for the branch.
     */
    public static AssumeEdge createForBranch(FileLocation pFileLocation,
                                             CFANode pPredecessor,
                                             CFANode pSuccessor,
                                             Instruction instruction,
                                             Value expression,
                                             boolean truthAssume) {
        // The truth value selects the side. Two calls with opposite truthAssume build the two
        // edges of one branch.
        AssumeCondition condition =
                new AssumeCondition.BranchAssumeCondition(instruction, expression, truthAssume);
        return new AssumeEdge(pFileLocation, pPredecessor, pSuccessor, condition);
    }

    /**
     * Create an assume edge for a switch case.
     *
     * @param pFileLocation The location of the instruction.
     * @param pPredecessor  The predecessor CFANode.
     * @param pSuccessor    The successor CFANode.
     * @param instruction   The instruction.
     * @param operand       The value to be decided.
     * @param target        The case value.
     * @param truthAssume   Whether the operand is assumed to equal the case value.
     * @return The assume edge for the case.
     */
    public static AssumeEdge createForSwitch(FileLocation pFileLocation,
                                             CFANode pPredecessor,
                                             CFANode pSuccessor,
                                             Instruction instruction,
                                             Value operand,
                                             Value target,
                                             boolean truthAssume) {
        AssumeCondition condition =
                new AssumeCondition.SwitchAssumeCondition(
                        instruction, operand, target, truthAssume);
        return new AssumeEdge(pFileLocation, pPredecessor, pSuccessor, condition);
    }

    /**
     * See createForBranch or createForSwitch instead.
     */
    protected AssumeEdge(FileLocation pFileLocation,
                         CFANode pPredecessor,
                         CFANode pSuccessor,
                         AssumeCondition condition) {
        // The condition must be non-null: condition.toString() runs before the base constructor
        // checks anything. The code text is fixed here from the condition at this moment.
        super(condition.toString(), pFileLocation, pPredecessor, pSuccessor);
        this.condition = condition;
    }

    public AssumeCondition getCondition() {
        return condition;
    }

    @Override
    public CFAEdgeType getEdgeType() {
        return CFAEdgeType.ASSUME_EDGE;
    }

    @Override
    public String getLlvmCode() {
        // Rebuilt from the current condition on each call, whereas getOriginalCode returns the
        // text captured at construction.
        return condition.toString();
    }

    @Override
    public String getDescription() {
        // Brackets mark an assumption. Example: "[%c]", printed by toString as "N1 -{[%c]}-> N2".
        return "[" + getLlvmCode() + "]";
    }

    @Override
    public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
        // Double dispatch: the static type here selects visit(AssumeEdge).
        return visitor.visit(this);
    }
}
