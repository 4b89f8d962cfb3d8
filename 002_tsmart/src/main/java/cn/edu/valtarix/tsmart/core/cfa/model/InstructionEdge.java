/*
 * Edge carrying one LLVM instruction, labelled with the instruction's text and described by the
 * inherited LLVM code.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

public class InstructionEdge extends AbstractControlEdge {

  protected final Instruction instruction;

  /**
   * Protected, so only subclasses and this package can create instruction edges.
   */
  protected InstructionEdge(
      Instruction instruction,
      FileLocation pFileLocation,
      CFANode pPredecessor,
      CFANode pSuccessor) {
    super(instruction.toString(), pFileLocation, pPredecessor, pSuccessor);
    this.instruction = instruction;
  }

  public Instruction getInstruction() {
    return instruction;
  }

  @Override
  public CFAEdgeType getEdgeType() {
    return CFAEdgeType.INSTRUCTION_EDGE;
  }

  @Override
  public String getDescription() {
    return getLlvmCode();
  }

  @Override
  public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
    return visitor.visit(this);
  }
}
