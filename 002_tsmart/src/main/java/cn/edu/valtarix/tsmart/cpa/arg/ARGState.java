package cn.edu.valtarix.tsmart.cpa.arg;

import cn.edu.valtarix.sse.common.UniqueIdGenerator;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractWrapperState;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A node of the abstract reachability graph: it wraps the state of the CPA below and links to the
 * states it came from and the states computed from it. Ids grow in creation order, which is also
 * the natural order. A covered state stays in the graph but is not explored further.
 */
public class ARGState implements AbstractState, AbstractWrapperState, Comparable<ARGState> {

  private static final UniqueIdGenerator idGenerator = new UniqueIdGenerator();

  private final int stateId;
  private final AbstractState wrappedState;
  private final Set<ARGState> parents = Sets.newLinkedHashSet();
  private final Set<ARGState> children = Sets.newLinkedHashSet();
  private @Nullable ARGState coveredBy = null;

  public ARGState(AbstractState wrappedState, @Nullable ARGState parent) {
    this.stateId = idGenerator.getFreshId();
    this.wrappedState = wrappedState;
    if (parent != null) {
      parents.add(parent);
      parent.children.add(this);
    }
  }

  public int getStateId() {
    return stateId;
  }

  public AbstractState getWrappedState() {
    return wrappedState;
  }

  @Override
  public Iterable<AbstractState> getWrappedStates() {
    return ImmutableList.of(wrappedState);
  }

  public Collection<ARGState> getParents() {
    return Collections.unmodifiableSet(parents);
  }

  public Collection<ARGState> getChildren() {
    return Collections.unmodifiableSet(children);
  }

  public boolean isCovered() {
    return coveredBy != null;
  }

  public @Nullable ARGState getCoveringState() {
    return coveredBy;
  }

  public void setCovered(ARGState covering) {
    coveredBy = covering;
  }

  /**
   * The CFA edge from this state's location to the location of the given child.
   */
  public CFAEdge getEdgeToChild(ARGState child) {
    return AbstractStates.extractLocation(this).getEdgeTo(AbstractStates.extractLocation(child));
  }

  /**
   * Detaches this state from its parents and children.
   */
  public void removeFromARG() {
    for (ARGState parent : parents) {
      parent.children.remove(this);
    }
    for (ARGState child : children) {
      child.parents.remove(this);
    }
    parents.clear();
    children.clear();
  }

  @Override
  public int compareTo(ARGState other) {
    return Integer.compare(stateId, other.stateId);
  }

  @Override
  public String toString() {
    return "ARG State (Id: " + stateId + (isCovered() ? ", covered by " + coveredBy.stateId : "")
        + ") " + wrappedState;
  }
}
