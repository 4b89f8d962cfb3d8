package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import com.google.common.base.Optional;

/**
 * Instances of this class represent all possible edges in the CFA.
 */
public interface CFAEdge extends Comparable<CFAEdge> {

    /**
     * Ids order edges through Comparable. In AbstractCFAEdge they also define equality and the
     * hash.
     */
    int getId();

    /**
     * Lets callers switch on the kind without instanceof. For example, AssumeEdge reports
     * ASSUME_EDGE.
     */
    CFAEdgeType getEdgeType();

    /**
     * This method returns the predecessor node of one CFAEdge.
     * Through it and successor node a CFA can be created from the set of CFAEdges.
     *
     * @return the predecessor node corresponding to this CFA edge.
     * @see #getSuccessor()
     */
    CFANode getPredecessor();

    /**
     * Changes only the edge. The nodes' entering and leaving lists are kept separately through
     * CFANode's add and remove methods.
     */
    void setPredecessor(CFANode predecessor);

    /**
     * This method returns the successor node of one CFAEdge.
     * It is always the node control flows to after this CFAEdge.
     *
     * @return the successor node corresponding to this CFA edge.
     * @see #getPredecessor()
     */
    CFANode getSuccessor();

    /**
     * Same rule as setPredecessor. CFANode.addEnteringEdge accepts the edge only once its
     * successor is that node.
     */
    void setSuccessor(CFANode successor);

    /**
     * This method returns the raw instruction from which this edge is translated.
     *
     * @return the raw Instruction corresponding to the CFAEdge.
     */
    Optional<? extends Instruction> getRawInst();

    /**
     * This method returns the raw line number of the source code from which
     * this edge is translated.
     *
     * @return the raw line number
     */
    int getLineNumber();

    /**
     * This method returns the location in the source code
     * from which this edge is translated.
     *
     * @return the file location
     */
    FileLocation getFileLocation();

    /**
     * This method returns the original source code string from which
     * this edge is translated.
     *
     * @return a string representing an edge in the original source code
     */
    String getOriginalCode();

    /**
     * This method returns the string of the instruction on this CFAEdge
     * in LLVM dialect.
     *
     * @return a string representing the corresponding instruction in LLVM dialect
     */
    String getLlvmCode();

    /**
     * This method returns the description of this CFAEdge.
     *
     * @return a string representing the instruction on this CFAEdge.
     */
    String getDescription();

    /**
     * String representation of this CFAEdge, like
     * "N1 -{[a &lt; b]}-&gt; N2",
     * where N1 and N2 are the CFANodes and "[a &lt; b]" is
     * the description of the edge.
     *
     * @return a String representation of this CFA edge.
     */
    @Override
    String toString();

    <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E;
}
