/*
 * Keeps one lazily created instance per JVM, guarded by the class lock, holding the run's IO
 * manager, optional CFA info, phase manager and CPA, and the live analysis position. Optional
 * fields start absent and change only through the store methods; the IO manager stays null until
 * setUpIOManager runs. reset() only drops the static reference, so code still holding the old
 * instance keeps using it, while the next getInstance() builds a fresh one.
 */
package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.phase.framework.PhaseManager;

import com.google.common.base.Optional;

/**
 * State shared by the phases of one run. reset() starts afresh for the next run in the same JVM.
 */
public class GlobalInfo {

    private static GlobalInfo instance = null;

    private BasicIOManager ioManager;
    private Optional<CFAInfo> cfaInfo = Optional.absent();
    private Optional<PhaseManager> phaseManager = Optional.absent();
    private Optional<ConfigurableProgramAnalysis> cpa = Optional.absent();
    /**
     * Final and created together with the instance, so only reset followed by getInstance gives a
     * new one.
     */
    private final GlobalState globalState = new GlobalState();

    private GlobalInfo() {
    }

    public static synchronized GlobalInfo getInstance() {
        if (instance == null) {
            instance = new GlobalInfo();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public void setUpIOManager(String programNames, String outputDirectory, boolean secureMode) {
        ioManager = new BasicIOManager(programNames, outputDirectory, secureMode);
    }

    public BasicIOManager getIoManager() {
        return ioManager;
    }

    /**
     * Needs setUpIOManager first, since ioManager is null until then; the same holds for
     * updateOverrideInputPrograms.
     */
    public void updateInputPrograms(String programNames) {
        ioManager.updateProgramNames(programNames);
    }

    public void updateOverrideInputPrograms(String programNames) {
        ioManager.updateOverrideProgramDenotations(programNames);
    }

    /**
     * A null CFA drops the stored one.
     */
    public void storeCFA(Cfa cfa) {
        // Each stored CFA gets a new CFAInfo, so its call graph is built afresh on first use.
        cfaInfo = cfa == null ? Optional.absent() : Optional.of(new CFAInfo(cfa));
    }

    public Optional<CFAInfo> getCFAInfo() {
        return cfaInfo;
    }

    public void storePhaseManager(PhaseManager manager) {
        phaseManager = Optional.fromNullable(manager);
    }

    public Optional<PhaseManager> getPhaseManager() {
        return phaseManager;
    }

    /**
     * A null CPA drops the stored one.
     */
    public void storeCPA(ConfigurableProgramAnalysis pCpa) {
        cpa = Optional.fromNullable(pCpa);
    }

    public Optional<ConfigurableProgramAnalysis> getCPA() {
        return cpa;
    }

    /**
     * The ARG state, node and edge the running analysis is at.
     */
    public GlobalState getGlobalState() {
        return globalState;
    }
}
