/*
 * Makes every defined function an entry of depth 1, optionally excluding functions by a regular
 * expression.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FunctionEntryStrategy implements StaticEntryStrategy {
  private final String excludesFilter;

  public FunctionEntryStrategy(String excludesFilter) {
    this.excludesFilter = excludesFilter;
  }

  @Override public Collection<AnalysisEntry> getInitialEntry(Cfa pCFA) {
    Stream<FunctionEntryNode> stream = pCFA.getDefinedFunctionHeads().stream();
    // An empty filter disables filtering, so functions without a source file are kept only in that
    // case.
    if (!"".equals(excludesFilter)) {
      // String.matches needs the whole file path or whole function name to match, so a pattern
      // like foo excludes only an exact foo and not foobar.
      stream = stream.filter(x -> x.getLocation().getFile() != null && !x.getLocation().getFile().matches(excludesFilter)
          && !x.getFunctionName().matches(excludesFilter));
    }
    return stream
        .map(x -> new AnalysisEntry(x, 1))
        .collect(Collectors.toList());
  }
}
