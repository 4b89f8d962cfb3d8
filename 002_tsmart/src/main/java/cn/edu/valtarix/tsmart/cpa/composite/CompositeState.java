/*
 * Immutable list of component states; equality, hashing and printing all follow that list.
 */
package cn.edu.valtarix.tsmart.cpa.composite;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractWrapperState;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One state per component CPA, in the order of the components.
 */
public class CompositeState implements AbstractState, AbstractWrapperState {

  private final ImmutableList<AbstractState> states;

  public CompositeState(List<AbstractState> states) {
    this.states = ImmutableList.copyOf(states);
  }

  public AbstractState get(int index) {
    return states.get(index);
  }

  @Override
  public List<AbstractState> getWrappedStates() {
    // Returns the immutable list itself, so callers cannot change the components through it.
    return states;
  }

  @Override
  public boolean equals(Object o) {
    // Element-wise equality in order: two composites are equal only when each component state is
    // equal.
    return o instanceof CompositeState && ((CompositeState) o).states.equals(states);
  }

  @Override
  public int hashCode() {
    return states.hashCode();
  }

  @Override
  public String toString() {
    // Prints like "(s0, s1, s2)".
    return "(" + Joiner.on(", ").join(states) + ")";
  }
}
