/*
 * Marks edges for function-level control flow, as opposed to summary edges, and adds nothing to
 * the base edge beyond the type itself.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

/**
 * Edges corresponding to CFA edges for function-level analysis
 */
public abstract class AbstractControlEdge extends AbstractCFAEdge {

    public AbstractControlEdge(String pRawCode,
                               FileLocation pFileLocation,
                               CFANode pPredecessor,
                               CFANode pSuccessor) {
        super(pRawCode, pFileLocation, pPredecessor, pSuccessor);
    }
}
