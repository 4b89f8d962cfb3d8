package cn.edu.valtarix.tsmart.core.phase.util;

import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.PhaseManager;
import cn.edu.valtarix.tsmart.util.globalinfo.BasicIOManager;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.base.Optional;

public class PhaseUtil {

    /**
     * Set once a phase of the run has failed.
     */
    public static boolean hasFailedPhase = false;

    /**
     * The output folder of the running phase (the run's output folder joined with the phase's
     * identifier); between phases, the run's output folder itself.
     */
    public static String outputForCurrentPhase() {
        String base = GlobalInfo.getInstance().getIoManager().getBasicOutputDirectory();
        Optional<PhaseManager> manager = GlobalInfo.getInstance().getPhaseManager();
        Optional<CPAPhase> phase = manager.isPresent() ? manager.get().currentWorkingPhase() : Optional.absent();
        return phase.isPresent() ? BasicIOManager.concatPath(base, phase.get().getIdentifier()) : base;
    }
}
