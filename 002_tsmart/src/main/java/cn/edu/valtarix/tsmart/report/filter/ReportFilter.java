package cn.edu.valtarix.tsmart.report.filter;

import cn.edu.valtarix.tsmart.report.external.ExternalResult;

/**
 * Decides which collected reports are kept.
 */
public interface ReportFilter {

  boolean accept(ExternalResult result);

  /**
   * Forgets what the filter has seen, so it can be used on another set of reports.
   */
  void clear();
}
