package cn.edu.valtarix.tsmart.core.phase.framework;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseResult;
import cn.edu.valtarix.tsmart.core.interfaces.Statistics;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One step of a run, named by its identifier in the phase file. A phase is ready when every phase
 * it comes after has been processed.
 */
public abstract class CPAPhase {

    protected final String id;
    /**
     * Not final: a phase may replace it, e.g. with one whose output paths lie under its own folder.
     */
    protected Configuration config;
    protected final LogManager logger;
    protected final ShutdownManager shutdownManager;
    protected final ShutdownNotifier shutdownNotifier;
    protected PhaseManager manager;

    private final List<CPAPhase> predecessors = Lists.newArrayList();
    private final List<CPAPhase> successors = Lists.newArrayList();
    private boolean processed = false;
    /**
     * Set by a phase that has a result of its own.
     */
    protected CPAPhaseResult phaseResult = null;

    public CPAPhase(String pIdentifier, Configuration pConfig, LogManager pLogger,
                    ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException {
        id = pIdentifier;
        config = pConfig;
        logger = pLogger;
        shutdownManager = pShutdownManager;
        shutdownNotifier = pShutdownNotifier;
    }

    protected abstract CPAPhaseStatus prevAction() throws Exception;

    protected abstract CPAPhaseStatus runPhase() throws Exception;

    protected abstract CPAPhaseStatus postAction() throws Exception;

    /**
     * Runs prevAction, runPhase and postAction in turn and stops at the first one that fails. The
     * phase counts as processed afterwards, whatever the status.
     */
    public CPAPhaseStatus run() throws Exception {
        try {
            CPAPhaseStatus status = prevAction();
            if (status == CPAPhaseStatus.SUCCESS) {
                status = runPhase();
            }
            if (status == CPAPhaseStatus.SUCCESS) {
                status = postAction();
            }
            return status;
        } finally {
            processed = true;
        }
    }

    public String getIdentifier() {
        return id;
    }

    public void setManager(PhaseManager pManager) {
        manager = pManager;
    }

    public void addPredecessor(CPAPhase phase) {
        predecessors.add(phase);
    }

    public void addSuccessor(CPAPhase phase) {
        successors.add(phase);
    }

    public List<CPAPhase> getPredecessors() {
        return predecessors;
    }

    public List<CPAPhase> getSuccessors() {
        return successors;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean checkReady() {
        for (CPAPhase p : predecessors) {
            if (!p.isProcessed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Phases without a result of their own hand over the shared empty one.
     */
    public CPAPhaseResult getResult() {
        return phaseResult != null ? phaseResult : CPAPhaseEmptyResult.getInstance();
    }

    public Statistics getStatistics() {
        return PhaseEmptyStatistics.getInstance();
    }
}
