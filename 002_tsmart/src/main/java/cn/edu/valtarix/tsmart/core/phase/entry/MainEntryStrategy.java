/*
 * Yields a single entry of unbounded depth for the main function, or none at all.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;

import java.util.Collection;
import java.util.Collections;

public class MainEntryStrategy implements StaticEntryStrategy {
  @Override public Collection<AnalysisEntry> getInitialEntry(Cfa pCFA) {
    // A missing main yields an empty collection rather than an exception, after a message on
    // standard error.
    if (pCFA.getMainFunction() == null) {
      System.err.println("main function is not found!");
      return Collections.emptySet();
    }
    return Collections.singleton(new AnalysisEntry(pCFA.getMainFunction()));
  }
}
