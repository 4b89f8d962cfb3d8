/*
 * Runs as a phase whose only work is in runPhase: it orders the defined functions of the global
 * CFA so each comes after its callees, then runs two summary computers one after the other over
 * that order. Each computer gets its own waitlist and round counter. Both are built from
 * phaseConfig, the phase's options combined with those loaded from the file named by the analysis
 * option.
 */
package cn.edu.valtarix.tsmart.core.phase;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.FileOption;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.io.Path;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.core.summary.SummaryName;
import cn.edu.valtarix.tsmart.core.summary.SummaryProvider;
import cn.edu.valtarix.tsmart.core.summary.SummaryStore;
import cn.edu.valtarix.tsmart.core.summary.SummarySubject;
import cn.edu.valtarix.tsmart.core.summary.computer.FunctionBasedSummaryComputer;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.accesspath.summary.PointerAccessSummaryComputer;
import cn.edu.valtarix.tsmart.cpa.gaap.summary.GatedActionSummaryComputer;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Computes the function summaries GATED_ACTION and POINTER_AP over the CFA, with the analysis
 * named by phase.summary.analysis, and registers them in SummaryProvider for the checkers. The
 * functions are computed callees first; a function is computed again when a callee's summary
 * changes, at most MAX_ROUNDS times (through recursion its paths could grow without end).
 */
@Options(prefix = "phase.summary")
public class SummaryComputationPhase extends CPAPhase {

    /**
     * Checked when a depender would be queued again: it is queued only while it has been computed
     * fewer than five times, so, counting its first run, a subject is computed at most five times.
     */
    private static final int MAX_ROUNDS = 5;

    @Option(secure = true, name = "analysis", description = "the configuration of the summary analysis")
    @FileOption(FileOption.Type.REQUIRED_INPUT_FILE)
    private Path summaryAnalysisConfigFile;

    private final Configuration phaseConfig;

    public SummaryComputationPhase(String pID, Configuration pConfig, LogManager pLogger,
            ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException, IOException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
        // Must come before the next line, which reads summaryAnalysisConfigFile; the field is only
        // set by this injection.
        config.inject(this);
        phaseConfig = Configuration.builder().copyFrom(config).loadFromFile(summaryAnalysisConfigFile).build();
    }

    @Override
    protected CPAPhaseStatus prevAction() {
        // Nothing to prepare; SUCCESS lets run() go on to runPhase.
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        // Optional.get fails when no CFA has been stored in GlobalInfo, so an earlier step must
        // have built it.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
        List<SummarySubject> calleesFirst = Lists.newArrayList();
        // One visited set is shared by all starting functions, so each function appears once in
        // calleesFirst even when it is reached from several roots.
        Set<FunctionEntryNode> visited = Sets.newHashSet();
        for (FunctionEntryNode function : cfaInfo.getCFA().getDefinedFunctionHeads()) {
            postOrder(function, cfaInfo.getCallGraph(), visited, calleesFirst);
        }
        compute(new GatedActionSummaryComputer(phaseConfig, logger, shutdownNotifier), SummaryName.GATED_ACTION,
                calleesFirst);
        compute(new PointerAccessSummaryComputer(phaseConfig, logger, shutdownNotifier), SummaryName.POINTER_AP,
                calleesFirst);
        return CPAPhaseStatus.SUCCESS;
    }

    private void compute(FunctionBasedSummaryComputer computer, SummaryName name, List<SummarySubject> calleesFirst)
            throws Exception {
        // Called once on each computer, before any subject is computed.
        computer.initialDependency();
        // First in, first out: poll takes from the head and requeued dependers go to the tail, so
        // the first pass follows the callees-first order and recomputations come after it.
        Deque<SummarySubject> waitlist = new ArrayDeque<>(calleesFirst);
        Multiset<SummarySubject> rounds = HashMultiset.create();
        while (!waitlist.isEmpty()) {
            SummarySubject subject = waitlist.poll();
            rounds.add(subject);
            for (SummarySubject depender : computer.computeFor(subject)) {
                // A depender that is already waiting is not queued twice; the contains check is
                // linear in the waitlist length.
                if (!waitlist.contains(depender) && rounds.count(depender) < MAX_ROUNDS) {
                    waitlist.add(depender);
                }
            }
        }
        // Registered only after the waitlist is empty, so the store holds the last summary
        // computed for each subject.
        SummaryProvider.registerSummary(name, SummaryStore.builder().from(computer.getSummary()).build(name));
    }

    private static void postOrder(FunctionEntryNode function, CallGraph callGraph, Set<FunctionEntryNode> visited,
            List<SummarySubject> order) {
        // visited.add is false for a function already seen, which also ends recursion through call
        // cycles. Example: main calls f, and f calls g and itself; the order becomes g, f, main,
        // and the call from f to itself is skipped.
        if (visited.add(function)) {
            for (FunctionEntryNode callee : callGraph.getCallee(function)) {
                postOrder(callee, callGraph, visited, order);
            }
            order.add(FunctionSubject.of(function));
        }
    }

    @Override
    protected CPAPhaseStatus postAction() {
        return CPAPhaseStatus.SUCCESS;
    }
}
