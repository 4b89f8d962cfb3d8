/*
 * Reads the options under phase.mulentryAlgorithm.static and builds the matching entry strategy.
 * The option fields are filled in by the configuration injection in the constructor, and
 * createStrategy then reads them. A missing strategy option falls back to MAIN, and a missing
 * excludes option falls back to an empty filter, meaning no exclusion.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

@Options(prefix = "phase.mulentryAlgorithm.static")
public class StaticEntryStrategyFactory {
  @Option(secure = true, name = "strategy",
      description = "strategy for selecting initial analysis point statically")
  private StaticEntryStrategyType type = StaticEntryStrategyType.MAIN;

  /**
   * A comma-separated list of function names; it is only read for the FIXED strategy.
   */
  @Option(secure = true, name = "entries",
      description = "strategy for using the fixed function entry")
  private String fixedEntries = null;

  @Option(secure = true, name = "excludes", description = "excludes filter for function entry")
  private String excludesFilter = "";

  public StaticEntryStrategyFactory(Configuration pConfig) throws InvalidConfigurationException {
    pConfig.inject(this);
  }

  public StaticEntryStrategy createStrategy() {
    switch (type) {
      case MAIN:
        return new MainEntryStrategy();
      case FUNCTION:
        return new FunctionEntryStrategy(excludesFilter);
      case FIXED:
        // FIXED without the entries option fails here, before any CFA is seen.
        Preconditions.checkNotNull(fixedEntries, "entry names should be specified for fixed strategy.");
        // Names are trimmed and empty pieces dropped, so "main, foo,,bar" becomes [main, foo,
        // bar].
        return new FixedEntryStrategy(Splitter.on(",").trimResults().omitEmptyStrings().splitToList(fixedEntries));
      case AUTO:
        return new AutoEntryStrategy();
      default:
        return new MainEntryStrategy();
    }
  }
}
