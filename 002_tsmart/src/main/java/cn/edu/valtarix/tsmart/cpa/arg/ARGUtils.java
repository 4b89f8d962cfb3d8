package cn.edu.valtarix.tsmart.cpa.arg;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public final class ARGUtils {

  private ARGUtils() {
  }

  /**
   * A path from a root to the given state, following the first parent of each state.
   */
  public static ARGPath getOnePathTo(ARGState state) {
    List<ARGState> states = Lists.newArrayList();
    Set<ARGState> seen = Sets.newHashSet();
    ARGState current = state;
    while (current != null && seen.add(current)) {
      states.add(current);
      current = Iterables.getFirst(current.getParents(), null);
    }
    return new ARGPath(Lists.reverse(states));
  }
}
