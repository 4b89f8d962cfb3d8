/*
 * Runs the configured main analysis once for every pair of spec target and caller, then checks the
 * resulting paths against that target's specs. The constructor builds a phase-local configuration
 * from the given one plus the required analysis file, a child shutdown manager and a logger named
 * after the class. prevAction must run before runPhase: it creates the component factory, the CPA
 * (also stored in GlobalInfo) and the algorithm, which remain null until then. runPhase reads
 * targets, callers and specs from ISpecGlobalInfo, which the summary computation phase fills. For
 * each caller it explores from the function entry until nothing is waiting, turns terminal return
 * states into reversed paths and passes them to IMCheckerFactory.checkPaths.
 */
package cn.edu.valtarix.tsmart.core.phase.imchecker;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.ConfigurationBuilder;
import cn.edu.valtarix.sse.common.configuration.FileOption;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.io.Path;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.CoreComponentsFactory;
import cn.edu.valtarix.tsmart.core.TsmartMainCPAStatistics;
import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmStatus;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.cpa.imchecker.IMCheckerState;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.checker.IMCheckerFactory;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

@Options(prefix = "phase.imchecker")
public class IMCheckerRunPhase extends CPAPhase {

    /**
     * With the class prefix the full key is "phase.imchecker.analysis"; the file must exist as an
     * input file.
     */
    @Option(secure = true, name = "analysis", description = "the configuration of main analysis")
    @FileOption(FileOption.Type.REQUIRED_INPUT_FILE)
    private Path mainAnalysisConfigFile;
    /**
     * Set in prevAction and used again in runPhase to create a fresh reached set per caller.
     */
    private CoreComponentsFactory CPAFactory;
    private Algorithm algorithm;

    private ConfigurableProgramAnalysis cpa;
    /**
     * The program names from the IO manager, passed on to algorithm creation.
     */
    private final String programDenotation;

    private ShutdownManager phaseShutdownManager;
    private ShutdownNotifier phaseShutdownNotifier;
    private LogManager phaseLogger;
    private Configuration phaseConfig;


    public IMCheckerRunPhase(String pID, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException, IOException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);

        // inject the configured options into this phase
        config.inject(this);
        cpa = null;
        programDenotation = GlobalInfo.getInstance().getIoManager().getProgramNames();

        // Checked after injection, because the field is only filled when config.inject reads the
        // option.
        Preconditions.checkNotNull(mainAnalysisConfigFile);
        ConfigurationBuilder configurationBuilder = Configuration.builder();
        // The phase configuration holds the settings of the given configuration together with
        // those loaded from the analysis file, and the factory in prevAction is built from it.
        configurationBuilder.copyFrom(pConfig)
                .loadFromFile(mainAnalysisConfigFile);
        this.phaseConfig = configurationBuilder.build();
        // As a child of the phase's notifier, this manager is told to stop when the phase is shut
        // down, and the analysis components listen to its notifier.
        this.phaseShutdownManager = ShutdownManager.createWithParent(this.shutdownNotifier);
        this.phaseShutdownNotifier = this.phaseShutdownManager.getNotifier();
        this.phaseLogger = logger.withComponentName(getClass().getSimpleName());

    }

    @Override
    protected CPAPhaseStatus prevAction() throws Exception {
        // init specific factory and algorithm based on config
        CPAFactory = new CoreComponentsFactory(phaseConfig, phaseLogger, phaseShutdownNotifier);
        // get cfa from global storage
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().orNull();
        // An absent CFA in the global store becomes null through orNull and is reported as a
        // configuration error.
        if (cfaInfo == null) {
            throw new InvalidConfigurationException("Invalid CFA set up");
        }
        Cfa cfa = cfaInfo.getCFA();

        // One statistics object is shared by the CPA and the algorithm created from it.
        TsmartMainCPAStatistics statistics = new TsmartMainCPAStatistics(config, logger, "main-cpa-statistics");
        // use factory to create cpa and algorithm
        cpa = CPAFactory.createCPA(cfa, statistics);
        // The CPA is put in global storage so that code outside this phase can reach the same
        // instance.
        GlobalInfo.getInstance().storeCPA(cpa);
        algorithm = CPAFactory.createAlgorithm(cpa, programDenotation, cfa, statistics);
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        AlgorithmStatus runStatus = AlgorithmStatus.SOUND_AND_PRECISE;
        GlobalInfo.getInstance().getIoManager().getBasicOutputDirectory();

        ISpecGlobalInfo iSpecGlobalInfo = ISpecGlobalInfo.getInstance();
        // The get is not checked here because prevAction has already thrown when no CFA was
        // present.
        Cfa cfa = GlobalInfo.getInstance().getCFAInfo().get().getCFA();
        List<String> targets = iSpecGlobalInfo.getTargets();
        for (String target : targets) {
            Collection<String> callers = iSpecGlobalInfo.getTargetCallers(target);
            Collection<ISpecInstance> specs = iSpecGlobalInfo.getTargetISpec(target);
            for (String caller : callers) {
                AlgorithmStatus entryRunStatus = AlgorithmStatus.SOUND_AND_PRECISE;
                System.out.println("Target: " + target + "\nCaller: " + caller);
                // The current target and caller are recorded in the shared info before the
                // analysis of this pair starts.
                iSpecGlobalInfo.setCurrentInfo(target, caller);
                FunctionEntryNode entryNode = cfa.getFunctionHead(caller);
                // A caller with no function head in the CFA is skipped; no analysis or spec check
                // runs for it.
                if (entryNode == null) {
                    continue;
                }
                // create initial abstract state.
                StateSpacePartition partition = StateSpacePartition.getDefaultPartition();
                // Every caller starts from a new initial state, precision and reached set, so
                // results of one caller never mix into another's paths.
                AbstractState state = cpa.getInitialState(entryNode, true, partition);
                Precision precision = cpa.getInitialPrecision(entryNode, partition);
                ReachedSet reachedSet = CPAFactory.createReachedSet();
                reachedSet.add(state, precision);
                /* run based on state */
                do {
                    // A single run may return while states are still waiting, so the algorithm is
                    // called again until the waitlist is empty; each result is merged into the
                    // status with update.
                    entryRunStatus = entryRunStatus.update(algorithm.run(reachedSet));
                } while (reachedSet.hasWaitingState());

                List<IMCheckerState> pathLists = Lists.newArrayList();
                // Each reached state is cast to ARGState, so the configured CPA must wrap its
                // states in the ARG.
                for (AbstractState s : reachedSet.asCollection()) {
                    ARGState argState = (ARGState) s;
                    // Only leaves of the ARG are considered, and of those only states whose
                    // IMChecker component is a return; their paths are reversed before being
                    // collected.
                    if (argState.getChildren().isEmpty()) { // terminal states are taken to have no children
                        IMCheckerState imcState = AbstractStates.extractStateByType(argState, IMCheckerState.class);
                        if(imcState.isReturn()) {
                            imcState = imcState.reversePath();
                            pathLists.add(imcState);
                        }
                    }
                }
                // Every spec of the target is checked against the same list of paths, with the
                // current spec recorded in the shared info first.
                for (ISpecInstance spec : specs) {
                    System.out.println("checking usage");
                    iSpecGlobalInfo.setCurrentSpec(spec);
                    IMCheckerFactory.checkPaths(caller, target, spec, pathLists);
                }

                // release
                pathLists.clear();
                reachedSet.clear();
            }
        }

        return CPAPhaseStatus.SUCCESS;
    }
}
