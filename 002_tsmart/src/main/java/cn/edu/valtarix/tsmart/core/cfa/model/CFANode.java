/*
 * A CFA node holds no statement itself; it records the edges entering and leaving it, the name of
 * its function, and two numbers set by later passes. Each node gets its number from a static
 * generator, and equality, hashing, ordering and the N-prefixed name all use that number. Edges
 * are linked by first setting their endpoints and then registering them here, since the add
 * methods check that the edge already points to this node. Removal likewise must match an edge
 * that was added.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.sse.common.UniqueIdGenerator;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CastToFunction;
import cn.edu.valtarix.tsmart.core.util.graph.Graphable;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes in the CFA. Each node has a list of entering and leaving edges.
 * The statements themselves are on the edges.
 */
public class CFANode implements Comparable<CFANode>, Graphable {

    private static final UniqueIdGenerator idGenerator = new UniqueIdGenerator();

    private final int nodeNumber;

    /**
     * These lists allow duplicates: adding the same edge twice stores it twice, and one remove
     * call drops only the first equal entry.
     */
    private final List<CFAEdge> leavingEdges = new ArrayList<>(1);
    private final List<CFAEdge> enteringEdges = new ArrayList<>(1);

    private boolean isLoopStart = false;

    private final String functionName;

    /**
     * reverse post-order id of this node in its function.
     */
    private int reversePostorderId = 0;

    /**
     * exploration priority of this node.
     */
    private int explorationPriority = 0;

    public CFANode(String pFunctionName) {
        // Checked only when assertions are enabled, and an empty name then fails at construction.
        assert !pFunctionName.isEmpty();
        functionName = pFunctionName;
        nodeNumber = idGenerator.getFreshId();
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public int getReversePostorderId() {
        return reversePostorderId;
    }

    public void setReversePostorderId(int pId) {
        reversePostorderId = pId;
    }

    public int getExplorationPriority() {
        return explorationPriority;
    }

    public void setExplorationPriority(int priority) {
        explorationPriority = priority;
    }

    public void addLeavingEdge(CFAEdge pNewLeavingEdge) {
        // Matched by identity, so the edge's predecessor must already be set to this very node.
        Preconditions.checkArgument(pNewLeavingEdge.getPredecessor() == this,
                "Cannot add edge \"%s\" to node %s as leaving edge", pNewLeavingEdge, this);

        leavingEdges.add(pNewLeavingEdge);
    }

    public void removeLeavingEdge(CFAEdge pEdge) {
        // List.remove uses equals, which for AbstractCFAEdge compares ids only. Removing an edge
        // absent from the list throws IllegalArgumentException.
        boolean removed = leavingEdges.remove(pEdge);
        Preconditions.checkArgument(removed,
                "Cannot remove non-existing leaving edge \"%s\" from node %s", pEdge, this);
    }

    public int getNumLeavingEdges() {
        return leavingEdges.size();
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip the endpoint checks of
     * addLeavingEdge.
     */
    public List<CFAEdge> getLeavingEdges() {
        return leavingEdges;
    }

    public CFAEdge getLeavingEdge(int pIndex) {
        return leavingEdges.get(pIndex);
    }

    public void addEnteringEdge(CFAEdge pEnteringEdge) {
        Preconditions.checkArgument(pEnteringEdge.getSuccessor() == this,
                "Cannot add edge \"%s\" to node %s as entering edge", pEnteringEdge, this);

        enteringEdges.add(pEnteringEdge);
    }

    public void removeEnteringEdge(CFAEdge pEdge) {
        boolean removed = enteringEdges.remove(pEdge);
        Preconditions.checkArgument(removed,
                "Cannot remove non-existing entering edge \"%s\" from node %s", pEdge, this);
    }

    public int getNumEnteringEdges() {
        return enteringEdges.size();
    }

    public List<CFAEdge> getEnteringEdges() {
        return enteringEdges;
    }

    public CFAEdge getEnteringEdge(int pIndex) {
        return enteringEdges.get(pIndex);
    }

    public CFAEdge getEdgeTo(CFANode pOther) {
        // Returns the first leaving edge whose successor is pOther by identity; with parallel
        // edges to one node, the earlier-added one wins.
        for (CFAEdge edge : leavingEdges) {
            if (edge.getSuccessor() == pOther) {
                return edge;
            }
        }
        throw new IllegalArgumentException("there is no edge from " + this + " to " + pOther);
    }

    /**
     * Same scan as getEdgeTo, but it answers false instead of throwing, so callers can test before
     * fetching.
     */
    public boolean hasEdgeTo(CFANode pOther) {
        boolean hasEdge = false;
        for (CFAEdge edge : leavingEdges) {
            if (edge.getSuccessor() == pOther) {
                hasEdge = true;
                break;
            }
        }
        return hasEdge;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public String toString() {
        return "N" + nodeNumber;
    }

    @Override
    public final int compareTo(CFANode pOther) {
        return Integer.compare(nodeNumber, pOther.nodeNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CFANode))
            return false;

        CFANode that = (CFANode) o;
        // Equality by node number alone, consistent with hashCode and compareTo.
        return this.nodeNumber == that.nodeNumber;
    }

    @Override
    public int hashCode() {
        return nodeNumber;
    }

    public String describeFileLocation() {
        return "";
    }

    @Override
    public String toDotLabel() {
        // For node 5 with reverse postorder id 3 and priority 0, this yields N5 with (rp:3, ep:0)
        // on a second line, plus entry or exit for function boundary nodes.
        String name = String.format("N%d\n(rp:%d, ep:%d)",
                getNodeNumber(),
                getReversePostorderId(),
                getExplorationPriority());

        if (this instanceof FunctionEntryNode) {
            return name + "\nentry";
        } else if (this instanceof FunctionExitNode) {
            return name + "\nexit";
        }
        return name;
    }

    @Override
    public boolean shouldBeHighlighted() {
        return false;
    }

    public Iterable<CFAEdge> allEnteringEdges() {
        return enteringEdges;
    }

    public Iterable<CFAEdge> allLeavingEdges() {
        return leavingEdges;
    }

    public Iterable<AbstractControlEdge> allEnteringControlEdges() {
        // Lazy Guava views: the filter keeps the edges CFAUtils.IS_CONTROL_EDGE accepts and casts
        // each one during iteration. The result therefore reflects later edge changes and is
        // re-evaluated on each walk.
        return Iterables.transform(
                Iterables.filter(enteringEdges, CFAUtils.IS_CONTROL_EDGE),
                CastToFunction.<CFAEdge, AbstractControlEdge>create());
    }

    public Iterable<AbstractControlEdge> allLeavingControlEdges() {
        return Iterables.transform(
                Iterables.filter(leavingEdges, CFAUtils.IS_CONTROL_EDGE),
                CastToFunction.<CFAEdge, AbstractControlEdge>create());
    }

    /**
     * Same lazy filter-and-cast view as the control-edge methods, selecting the edges
     * CFAUtils.IS_SUMMARY_EDGE accepts.
     */
    public Iterable<AbstractSummaryEdge> allEnteringSummaryEdges() {
        return Iterables.transform(
                Iterables.filter(enteringEdges, CFAUtils.IS_SUMMARY_EDGE),
                CastToFunction.<CFAEdge, AbstractSummaryEdge>create());
    }

    public Iterable<AbstractSummaryEdge> allLeavingSummaryEdges() {
        return Iterables.transform(
                Iterables.filter(leavingEdges, CFAUtils.IS_SUMMARY_EDGE),
                CastToFunction.<CFAEdge, AbstractSummaryEdge>create());
    }

}
