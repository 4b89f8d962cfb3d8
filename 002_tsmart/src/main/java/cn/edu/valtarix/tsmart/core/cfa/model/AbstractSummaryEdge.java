package cn.edu.valtarix.tsmart.core.cfa.model;

/**
 * AbstractSummaryEdge is the abstraction of summary edges for
 * summarization-based analysis techniques like loop summarization or
 * function summarization.
 */
public abstract class AbstractSummaryEdge extends AbstractCFAEdge {

    /**
     * Adds no state. CFANode casts the edges that CFAUtils.IS_SUMMARY_EDGE selects to this type,
     * keeping them apart from control edges.
     */
    public AbstractSummaryEdge(String pRawCode,
                               FileLocation pFileLocation,
                               CFANode pPredecessor,
                               CFANode pSuccessor) {
        super(pRawCode, pFileLocation, pPredecessor, pSuccessor);
    }
}
