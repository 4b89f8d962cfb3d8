package cn.edu.valtarix.tsmart.report.filter;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.report.external.ExternalResult;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The filters named by option report.filters, applied in turn: a report is kept when every one
 * of them keeps it. With none named, every report is kept.
 */
@Options(prefix = "report")
public class SequentialFilter implements ReportFilter {

  @Option(secure = true, name = "filters",
      description = "report filters applied in turn (class names, each with a constructor taking a Configuration)")
  private List<String> filterNames = ImmutableList.of();

  private final List<ReportFilter> filters = Lists.newArrayList();

  public SequentialFilter(Configuration config) throws InvalidConfigurationException {
    config.inject(this);
    for (String name : filterNames) {
      try {
        filters.add(Class.forName(name).asSubclass(ReportFilter.class)
            .getConstructor(Configuration.class).newInstance(config));
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new InvalidConfigurationException("Cannot create report filter " + name + ": " + e, e);
      }
    }
  }

  @Override
  public boolean accept(ExternalResult result) {
    for (ReportFilter filter : filters) {
      if (!filter.accept(result)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void clear() {
    for (ReportFilter filter : filters) {
      filter.clear();
    }
  }
}
