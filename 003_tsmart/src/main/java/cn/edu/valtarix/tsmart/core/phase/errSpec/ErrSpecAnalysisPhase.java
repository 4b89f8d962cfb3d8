/*
 * Merges error-spec results from files under ./output and then deletes the files it used. runPhase
 * passes ErrSpecSet.txt and MaybeErrSpecSet.txt to FinalErrSpecReport.readErrSpec, then has
 * getFinalErrSpec write the two Filter files. postAction deletes those four files plus
 * NotFilteredErrspec.txt. No state is held in the phase object, and prevAction does nothing.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;

import java.io.File;

public class ErrSpecAnalysisPhase extends CPAPhase {

    public ErrSpecAnalysisPhase(String pID, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    }

    @Override
    protected CPAPhaseStatus prevAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() throws Exception {
        File filterMaybeErrSpecFile = new File("./output/FilterMaybeErrSpecSet.txt");
        File filterErrSpecFile = new File("./output/FilterErrSpecSet.txt");
        File notFilteredErrSpecFile = new File("./output/NotFilteredErrspec.txt");
        File errSpecFile = new File("./output/ErrSpecSet.txt");
        File maybeErrSpecFile = new File("./output/MaybeErrSpecSet.txt");
        // All paths are relative to the process working directory. The boolean results of delete
        // are ignored, so a file that is already missing does not fail the phase.
        filterMaybeErrSpecFile.delete();
        filterErrSpecFile.delete();
        notFilteredErrSpecFile.delete();
        errSpecFile.delete();
        maybeErrSpecFile.delete();

        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        // Both reads run before getFinalErrSpec, which takes the two output paths. The first file
        // is read with true and the second with false.
        FinalErrSpecReport.readErrSpec("./output/ErrSpecSet.txt", true);
        FinalErrSpecReport.readErrSpec("./output/MaybeErrSpecSet.txt", false);
        FinalErrSpecReport.getFinalErrSpec("./output/FilterErrSpecSet.txt", "./output/FilterMaybeErrSpecSet.txt");

        return CPAPhaseStatus.SUCCESS;
    }
}
