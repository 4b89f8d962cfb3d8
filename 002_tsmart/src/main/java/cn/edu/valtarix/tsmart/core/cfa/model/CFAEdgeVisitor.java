/*
 * Visitor with one overload per concrete edge class. An edge's accept calls visit(this), so its
 * static type picks the overload, and E is the checked exception a visit may throw.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

public interface CFAEdgeVisitor<R, E extends Exception> {

    R visit(LoopSummaryEdge loopSummaryEdge) throws E;

    R visit(AssumeEdge assumeEdge) throws E;

    R visit(BlankEdge blankEdge) throws E;

    R visit(FunctionCallEdge functionCallEdge) throws E;

    R visit(FunctionReturnEdge functionReturnEdge) throws E;

    R visit(FunctionSummaryEdge functionSummaryEdge) throws E;

    R visit(GlobalDeclEdge globalDeclEdge) throws E;

    R visit(InstructionEdge instructionEdge) throws E;

    R visit(PhiEdge phiEdge) throws E;

    R visit(SwitchEdge switchEdge) throws E;
}
