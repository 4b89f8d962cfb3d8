package cn.edu.valtarix.tsmart.core.summary.computer;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.algorithm.CPAAlgorithm;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.reachedset.ReachedSetFactory;
import cn.edu.valtarix.tsmart.core.summary.SummaryComputer;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.cpa.CPABuilder;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Computes summaries by running the CPA built from the configuration (option cpa) with the
 * worklist algorithm over each subject; the summaries computed so far are kept by subject.
 */
public abstract class CPABasedSummaryComputer implements SummaryComputer {

  protected final SummaryName summaryName;
  protected final Map<SummarySubject, SummaryInstance> summary = Maps.newHashMap();
  protected final ConfigurableProgramAnalysis cpa;
  protected final ReachedSetFactory reachedSetFactory;
  protected final Algorithm algorithm;

  protected CPABasedSummaryComputer(Configuration config,
      SummaryName summaryName, LogManager pLogManager,
      ShutdownNotifier pShutdownNotifier)
      throws InvalidConfigurationException, CPAException {
    this.summaryName = summaryName;
    this.reachedSetFactory = new ReachedSetFactory(config);
    this.cpa = new CPABuilder(config, pLogManager, pShutdownNotifier, reachedSetFactory)
        .buildCPA(GlobalInfo.getInstance().getCFAInfo().get().getCFA());
    this.algorithm = new CPAAlgorithm(cpa, pLogManager, pShutdownNotifier, null);
  }

  /**
   * The summaries computed so far, by subject.
   */
  public Map<SummarySubject, SummaryInstance> getSummary() {
    return summary;
  }

  /**
   * A reached set holding the initial state of the subject's analysis.
   */
  protected abstract ReachedSet initReachedSetForSubject(SummarySubject subject,
      ConfigurableProgramAnalysis cpa) throws Exception;

  /**
   * Summaries taken from the reached set, for the subject and possibly for other subjects.
   */
  protected abstract Map<SummarySubject, SummaryInstance> computeFor0(
      ReachedSet reached, SummarySubject subject, SummaryInstance previous) throws Exception;

  /**
   * The subjects whose summaries depend on the given one.
   */
  protected abstract Collection<SummarySubject> getDepender(SummarySubject subject);

  /**
   * Stores the instance; true if it differs from the one stored before.
   */
  protected boolean update(SummarySubject subject, SummaryInstance instance) {
    SummaryInstance old = summary.put(subject, instance);
    return old == null ? instance != null : instance == null || !old.isEqualTo(instance);
  }
}
