package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.exceptions.CPATransferException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A transfer relation defined edge by edge. The successors over all edges are the union of the
 * successors over each edge leaving the location, which is taken from the state or, failing
 * that, from the sibling states.
 */
public abstract class SingleEdgeTransferRelation implements TransferRelation {

    @Override
    public Collection<? extends AbstractState> getAbstractSuccessors(
            AbstractState state, List<AbstractState> otherStates, Precision precision)
            throws CPAException, InterruptedException {
        CFANode node = AbstractStates.extractLocation(state);
        if (node == null) {
            node = AbstractStates.extractLocation(otherStates);
        }
        if (node == null) {
            throw new CPATransferException("No location for state " + state);
        }
        List<AbstractState> successors = Lists.newArrayList();
        for (CFAEdge edge : ImmutableList.copyOf(node.getLeavingEdges())) {
            successors.addAll(getAbstractSuccessorsForEdge(state, otherStates, precision, edge));
        }
        return successors;
    }
}
