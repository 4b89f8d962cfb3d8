package cn.edu.valtarix.tsmart.cpa.arg;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A path of ARG states from a root to a state.
 */
public class ARGPath {

  private final ImmutableList<ARGState> states;

  public ARGPath(List<ARGState> states) {
    this.states = ImmutableList.copyOf(states);
  }

  public List<ARGState> asStatesList() {
    return states;
  }
}
