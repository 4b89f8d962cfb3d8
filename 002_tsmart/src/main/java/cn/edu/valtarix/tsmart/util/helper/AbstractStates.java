package cn.edu.valtarix.tsmart.util.helper;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractWrapperState;
import cn.edu.valtarix.tsmart.cpa.location.LocationState;

import javax.annotation.Nullable;

/**
 * Finds component states inside wrapper states (ARG, composite).
 */
public final class AbstractStates {

  private AbstractStates() {
  }

  /**
   * The first state of the given type in the state tree, searched depth first; null if none.
   */
  public static @Nullable <T> T extractStateByType(@Nullable AbstractState state, Class<T> type) {
    if (state == null) {
      return null;
    }
    if (type.isInstance(state)) {
      return type.cast(state);
    }
    if (state instanceof AbstractWrapperState) {
      return extractStateByType(((AbstractWrapperState) state).getWrappedStates(), type);
    }
    return null;
  }

  /**
   * The first state of the given type found in the given states; null if none.
   */
  public static @Nullable <T> T extractStateByType(
      Iterable<? extends AbstractState> states, Class<T> type) {
    for (AbstractState state : states) {
      T found = extractStateByType(state, type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The CFA node of the state, or null when it holds no location.
   */
  public static @Nullable CFANode extractLocation(AbstractState state) {
    LocationState location = extractStateByType(state, LocationState.class);
    return location == null ? null : location.getLocationNode();
  }

  public static @Nullable CFANode extractLocation(Iterable<? extends AbstractState> states) {
    LocationState location = extractStateByType(states, LocationState.class);
    return location == null ? null : location.getLocationNode();
  }
}
