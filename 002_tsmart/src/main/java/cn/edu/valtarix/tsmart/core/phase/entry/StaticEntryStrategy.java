/*
 * Strategy interface that yields the initial analysis entries for a CFA.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;

import java.util.Collection;

public interface StaticEntryStrategy {
  Collection<AnalysisEntry> getInitialEntry(Cfa pCFA);
}
