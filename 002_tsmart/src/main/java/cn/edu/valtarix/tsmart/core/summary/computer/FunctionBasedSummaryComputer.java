package cn.edu.valtarix.tsmart.core.summary.computer;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public abstract class FunctionBasedSummaryComputer extends CPABasedSummaryComputer {

  protected FunctionBasedSummaryComputer(Configuration config,
      SummaryName summaryName, LogManager pLogManager,
      ShutdownNotifier pShutdownNotifier)
      throws InvalidConfigurationException, CPAException {
    super(config, summaryName, pLogManager, pShutdownNotifier);
  }

  @Override
  public Set<SummarySubject> computeFor(SummarySubject subject) throws Exception {
    // The earlier result for this subject, handed on to the computation as its previous instance.
    SummaryInstance oldInstance = summary.get(subject);
    ReachedSet reached = initReachedSetForSubject(subject, cpa);
    // The reached set must exist here; it is used and cleared below.
    Preconditions.checkNotNull(reached);
    Map<SummarySubject, SummaryInstance> partialSummary =
        computeFor0(reached, subject, oldInstance);
    // The reached set is not needed after the partial summary is taken out.
    reached.clear();
    Set<SummarySubject> influenced = Sets.newHashSet();
    // update function
    if (update(subject, partialSummary.get(subject))) {
      influenced.addAll(getDepender(subject));
    }
    // now update any other summary
    this.summary.putAll(partialSummary);
    return influenced;
  }

}
