/*
 * Computes the successors of a composite state over one edge in two phases. First, each
 * component's relation computes its own successors. Then every combination of those successors
 * goes through strengthen. There the components, in index order, may replace their entry or split
 * one combination into several. An empty result from any component ends the edge with no
 * successors.
 */
package cn.edu.valtarix.tsmart.cpa.composite;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.defaults.SingleEdgeTransferRelation;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Runs every component over the edge. Each component receives the states of its siblings before
 * the edge; the successors are all combinations of the components' successors, each then
 * strengthened by every component with the other components' successors.
 */
public class CompositeTransferRelation extends SingleEdgeTransferRelation {

  private final ImmutableList<TransferRelation> transferRelations;

  public CompositeTransferRelation(List<TransferRelation> transferRelations) {
    this.transferRelations = ImmutableList.copyOf(transferRelations);
  }

  @Override
  public Collection<? extends AbstractState> getAbstractSuccessorsForEdge(
      AbstractState state, List<AbstractState> otherStates, Precision precision, CFAEdge edge)
      throws CPAException, InterruptedException {
    CompositeState composite = (CompositeState) state;
    CompositePrecision compositePrecision = (CompositePrecision) precision;
    List<AbstractState> components = composite.getWrappedStates();

    List<List<AbstractState>> componentSuccessors = Lists.newArrayList();
    for (int i = 0; i < transferRelations.size(); i++) {
      Collection<? extends AbstractState> successors = transferRelations.get(i)
          .getAbstractSuccessorsForEdge(
              components.get(i), siblings(components, i), compositePrecision.get(i), edge);
      // If one component has no successor, the product has none either, so the remaining
      // components are not run.
      if (successors.isEmpty()) {
        return ImmutableList.of();
      }
      // Copied into a list because cartesianProduct takes lists.
      componentSuccessors.add(ImmutableList.copyOf(successors));
    }

    List<AbstractState> result = Lists.newArrayList();
    // Example: successors [a1, a2] and [b1] give the combinations [a1, b1] and [a2, b1]. The
    // number of combinations is the product of the list sizes.
    for (List<AbstractState> combination : Lists.cartesianProduct(componentSuccessors)) {
      for (List<AbstractState> strengthened : strengthen(combination, compositePrecision, edge)) {
        result.add(new CompositeState(strengthened));
      }
    }
    return result;
  }

  private List<List<AbstractState>> strengthen(
      List<AbstractState> combination, CompositePrecision precision, CFAEdge edge)
      throws CPAException, InterruptedException {
    // current holds the combinations still being refined. It starts with the one combination and
    // may grow as components split it.
    List<List<AbstractState>> current = Lists.newArrayList();
    current.add(combination);
    for (int i = 0; i < transferRelations.size(); i++) {
      List<List<AbstractState>> next = Lists.newArrayList();
      for (List<AbstractState> states : current) {
        // Component i sees its siblings as they stand now: those before i are already
        // strengthened, those after i are not yet.
        Collection<? extends AbstractState> strengthened = transferRelations.get(i)
            .strengthen(states.get(i), siblings(states, i), edge, precision.get(i));
        // null means no change, so the combination passes on as it is.
        if (strengthened == null) {
          next.add(states);
          continue;
        }
        // Each returned state yields its own copy of the combination with slot i replaced. An
        // empty collection drops the combination. Example: two returned states turn one
        // combination into two.
        for (AbstractState s : strengthened) {
          List<AbstractState> copy = Lists.newArrayList(states);
          copy.set(i, s);
          next.add(copy);
        }
      }
      current = next;
    }
    return current;
  }

  /**
   * Returns a copy without the state at index. The list is one shorter, and later positions shift
   * down by one.
   */
  private static List<AbstractState> siblings(List<AbstractState> states, int index) {
    List<AbstractState> siblings = Lists.newArrayList(states);
    siblings.remove(index);
    return siblings;
  }

  @Override
  public Collection<? extends AbstractState> strengthen(
      AbstractState state, List<AbstractState> otherStates, CFAEdge edge, Precision precision) {
    // The composite adds no strengthening of its own; null keeps the state unchanged.
    return null;
  }
}
