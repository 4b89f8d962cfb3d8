/*
 * computeFor seeds a reached set at the function entry, runs the algorithm and summarize through
 * computeFor0, then merges the result and returns the callers to recompute. initialDependency must
 * run first, because it fills the caller map that getDepender reads.
 */
package cn.edu.valtarix.tsmart.core.summary.computer;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Computes the summary of a function from its own code: the CPA runs from the function's entry
 * (calls are not entered; the callees' summaries stand for them) and summarize reads the reached
 * states. A function depends on its callees, so its callers are computed again when it changes.
 */
public abstract class FunctionBasedSummaryComputer extends CPABasedSummaryComputer
    implements DependencySummaryComputer {

  /**
   * Keyed by callee, holding the functions that call it; a HashMultimap keeps each caller-callee
   * pair only once.
   */
  private final Multimap<SummarySubject, SummarySubject> callers = HashMultimap.create();

  protected FunctionBasedSummaryComputer(Configuration config,
      SummaryName summaryName, LogManager pLogManager,
      ShutdownNotifier pShutdownNotifier)
      throws InvalidConfigurationException, CPAException {
    super(config, summaryName, pLogManager, pShutdownNotifier);
  }

  @Override
  public Set<SummarySubject> computeFor(SummarySubject subject) throws Exception {
    // Null on the first computation for this subject; it is passed through to summarize as the
    // previous instance.
    SummaryInstance oldInstance = summary.get(subject);
    ReachedSet reached = initReachedSetForSubject(subject, cpa);
    Preconditions.checkNotNull(reached);
    Map<SummarySubject, SummaryInstance> partialSummary =
        computeFor0(reached, subject, oldInstance);
    // The states are no longer needed once the partial summary has been read out of them.
    reached.clear();
    Set<SummarySubject> influenced = Sets.newHashSet();
    // update function
    if (update(subject, partialSummary.get(subject))) {
      // Callers are reported only when update returns true for the function's own entry; if the
      // computation left the subject out of the map, update receives null.
      influenced.addAll(getDepender(subject));
    }
    // now update any other summary
    this.summary.putAll(partialSummary);
    // Holds only callers of this subject; the other subjects written by putAll add none of their
    // callers.
    return influenced;
  }

  @Override
  public void initialDependency() {
    CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
    for (FunctionEntryNode caller : cfaInfo.getCFA().getDefinedFunctionHeads()) {
      for (FunctionEntryNode callee : cfaInfo.getCallGraph().getCallee(caller)) {
        // Stored as callee to caller, so getDepender can tell which functions to recompute when a
        // callee's summary changes.
        callers.put(FunctionSubject.of(callee), FunctionSubject.of(caller));
      }
    }
  }

  @Override
  protected Collection<SummarySubject> getDepender(SummarySubject subject) {
    // An empty collection for a function with no recorded callers.
    return callers.get(subject);
  }

  @Override
  protected ReachedSet initReachedSetForSubject(SummarySubject subject,
      ConfigurableProgramAnalysis cpa) {
    // Only function subjects fit here; any other subject type makes the cast throw
    // ClassCastException.
    FunctionEntryNode entry = ((FunctionSubject) subject).getSubject();
    StateSpacePartition partition = StateSpacePartition.getDefaultPartition();
    ReachedSet reached = reachedSetFactory.create();
    // The reached set starts with a single state: the CPA's initial state and precision at the
    // function entry, in the default partition.
    reached.add(cpa.getInitialState(entry, false, partition), cpa.getInitialPrecision(entry, partition));
    return reached;
  }

  @Override
  protected Map<SummarySubject, SummaryInstance> computeFor0(ReachedSet reached,
      SummarySubject subject, SummaryInstance previous) throws Exception {
    // Fills the reached set in place before summarize reads it.
    algorithm.run(reached);
    return summarize(subject, reached, previous);
  }

}
