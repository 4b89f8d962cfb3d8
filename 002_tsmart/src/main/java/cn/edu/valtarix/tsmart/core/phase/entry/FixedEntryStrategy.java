/*
 * Turns a configured list of function names into entries with unbounded depth.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FixedEntryStrategy implements StaticEntryStrategy {
  private List<String> entries;

  public FixedEntryStrategy(List<String> pFuncNames) {
    entries = pFuncNames;
  }

  @Override public Collection<AnalysisEntry> getInitialEntry(Cfa pCFA) {
    // An empty name list is rejected; a list whose names all fail to resolve still yields an empty
    // result.
    Preconditions.checkArgument(!entries.isEmpty(),
        "Missing phase.mulentryAlgorithm.static.entries for fixed function names");
    // Null names and names for which the CFA returns no function head are dropped silently.
    return entries.stream()
        .filter(Objects::nonNull)
        .map(pCFA::getFunctionHead)
        .filter(Objects::nonNull)
        .map(AnalysisEntry::new)
        .collect(Collectors.toList());
  }
}
