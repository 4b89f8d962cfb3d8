/*
 * A summary computer whose subjects depend on each other: initialDependency sets up that relation,
 * and summarize turns a reached set and the previous instance into entries keyed by subject.
 */
package cn.edu.valtarix.tsmart.core.summary.computer;

import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.summary.SummaryComputer;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;

import java.util.Map;

public interface DependencySummaryComputer extends SummaryComputer {

  void initialDependency();

  Map<SummarySubject, SummaryInstance> summarize(
      SummarySubject subject,
      ReachedSet reached,
      SummaryInstance previous);

}
