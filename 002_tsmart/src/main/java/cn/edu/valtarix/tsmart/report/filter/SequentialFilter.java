package cn.edu.valtarix.tsmart.report.filter;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.report.external.ExternalResult;

/**
 * Applies the report filters in turn. The program holds no filter besides this one, so every
 * report is kept.
 */
public class SequentialFilter implements ReportFilter {

  public SequentialFilter(Configuration config) {
  }

  @Override
  public boolean accept(ExternalResult result) {
    return true;
  }

  @Override
  public void clear() {
  }
}
