/*
 * Summary edge that stands for a whole loop, holding the Loop and the names of the variables the
 * caller lists as changed. Its description is always "@".
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.model.loop.Loop;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;

import java.util.List;

public class LoopSummaryEdge extends AbstractSummaryEdge {
    private Loop loop;
    private List<String> changedVariable;

    public LoopSummaryEdge(String pRawCode, FileLocation pFileLocation, CFANode pPredecessor, CFANode pSuccessor, List<String> changedVariable, Loop loop) {
        super(pRawCode, pFileLocation, pPredecessor, pSuccessor);
        // The list is stored by reference, not copied, so later changes made by the caller show
        // through getChangedVariable.
        this.changedVariable = changedVariable;
        this.loop = loop;
    }

    @Override
    public CFAEdgeType getEdgeType() {
        return CFAEdgeType.LOOP_SUMMARY_EDGE;
    }

    @Override
    public String getDescription() {
        return "@";
    }

    @Override
    public <R, E extends CPAException> R accept(CFAEdgeVisitor<R, E> visitor) throws E {
        return visitor.visit(this);
    }

    public Loop getLoop() {
        return loop;
    }

    public List<String> getChangedVariable(){
        return changedVariable;
    }
}
