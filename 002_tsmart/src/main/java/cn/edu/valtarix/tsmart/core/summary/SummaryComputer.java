package cn.edu.valtarix.tsmart.core.summary;

import java.util.Set;

/**
 * Computes the summary of one subject at a time.
 */
public interface SummaryComputer {

  /**
   * Computes (again) the summary of the subject and gives the subjects whose summaries depend on it
   * and must be computed again because it changed.
   */
  Set<SummarySubject> computeFor(SummarySubject subject) throws Exception;
}
