/*
 * Process-wide registry of summary stores keyed by summary name, held in static state so any code
 * can register a store and later look it up or list all of them.
 */
package cn.edu.valtarix.tsmart.core.summary;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class SummaryProvider {

  private static Map<SummaryName, SummaryStore> registry = Maps.newHashMap();

  public static boolean registerSummary(final SummaryName name, final SummaryStore store) {
    // A store is accepted only under its own name, and a mismatch throws IllegalArgumentException;
    // registering a name again replaces the earlier store.
    Preconditions.checkArgument(name.equals(store.getName()));
    registry.put(name, store);
    return true;
  }

  public static Collection<SummaryStore> getAllSummary() {
    return registry.values();
  }

  /**
   * Get the summary store by summary name
   *
   * @param name The summary name
   *
   * @return The summary store
   */
  public static SummaryStore getSummaryByName(final SummaryName name) {
    // Null when nothing is registered under the name.
    return registry.get(name);
  }

  public static boolean hasSummary(final SummaryName name) {
    return registry.containsKey(name);
  }
}
