/*
 * Declares one accessor that returns a non-null map from each summary subject to its summary
 * instance.
 */
package cn.edu.valtarix.tsmart.core.phase.framework.interfaces;

import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;

import java.util.Map;

import javax.annotation.Nonnull;

public interface PartialSummaryProvider {

  @Nonnull
  Map<SummarySubject, SummaryInstance> partialSummaryView();
}
