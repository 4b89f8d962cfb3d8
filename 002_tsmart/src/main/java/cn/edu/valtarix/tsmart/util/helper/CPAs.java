package cn.edu.valtarix.tsmart.util.helper;

import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.WrapperCPA;

import java.util.logging.Level;

import javax.annotation.Nullable;

/**
 * Searches and closes CPA trees.
 */
public final class CPAs {

  private CPAs() {
  }

  /**
   * The first CPA of the given type in the tree, searched depth first; null if none.
   */
  public static @Nullable <T extends ConfigurableProgramAnalysis> T retrieveCPA(
      ConfigurableProgramAnalysis cpa, Class<T> type) {
    if (type.isInstance(cpa)) {
      return type.cast(cpa);
    }
    if (cpa instanceof WrapperCPA) {
      for (ConfigurableProgramAnalysis child : ((WrapperCPA) cpa).getWrappedCPAs()) {
        T found = retrieveCPA(child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Closes every CPA of the tree that is AutoCloseable.
   */
  public static void closeCpaIfPossible(ConfigurableProgramAnalysis cpa, LogManager logger) {
    if (cpa instanceof WrapperCPA) {
      for (ConfigurableProgramAnalysis child : ((WrapperCPA) cpa).getWrappedCPAs()) {
        closeCpaIfPossible(child, logger);
      }
    }
    closeIfPossible(cpa, logger);
  }

  /**
   * Closes the object if it is AutoCloseable; failures are logged, not thrown.
   */
  public static void closeIfPossible(@Nullable Object obj, LogManager logger) {
    if (obj instanceof AutoCloseable) {
      try {
        ((AutoCloseable) obj).close();
      } catch (Exception e) {
        logger.logUserException(Level.WARNING, e, "Failed to close " + obj.getClass().getSimpleName());
      }
    }
  }
}
