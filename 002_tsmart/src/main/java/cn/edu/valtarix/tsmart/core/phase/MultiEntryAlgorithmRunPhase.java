/*
 * Runs the main analysis once per program entry point, each run with its own reached set and
 * unroll depth, and combines the per-entry results into one phase result. The constructor layers
 * the analysis file over the phase configuration and builds a child shutdown manager and logger.
 * prevAction takes the CFA from GlobalInfo and creates the factory, CPA, algorithm and entry pool.
 * runPhase depends on those fields and drains the pool entry by entry. postAction closes the CPA
 * and algorithm and clears the globally stored CFA and CPA.
 */
package cn.edu.valtarix.tsmart.core.phase;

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
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.phase.entry.AnalysisEntry;
import cn.edu.valtarix.tsmart.core.phase.entry.EntryPool;
import cn.edu.valtarix.tsmart.core.phase.entry.StaticEntryStrategyFactory;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.cpa.bound.BoundCPA;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;
import cn.edu.valtarix.tsmart.util.helper.ARGExporter;
import cn.edu.valtarix.tsmart.util.helper.CPAs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;

@Options(prefix = "phase.mulentryAlgorithm")
public class MultiEntryAlgorithmRunPhase extends CPAPhase {
	/**
	 * Required; the file's options are loaded on top of the phase configuration in the
	 * constructor.
	 */
	@Option(secure = true, name = "analysis", 
			description = "the configuration of main analysis")
    @FileOption(FileOption.Type.REQUIRED_INPUT_FILE)
	private Path mainAnalysisConfigFile;
	
	/**
	 * When true, each entry runs the algorithm once; when false, it reruns until the reached set
	 * has no waiting state.
	 */
	@Option(
	            secure = true,
	            name="stopAfterError",
	            description="stop after the first error has been found")
	private boolean stopAfterError = true;
	
	/**
	 * When true, each entry's ARG is written as a DOT file under the output directory's arg
	 * folder, named after the entry's function.
	 */
	@Option(
            secure = true,
            description="whether writ arg to file")
	private boolean writeArgToFile = true;
	
	//Algorithm instance
	private CoreComponentsFactory factory;
	/**
	 * One algorithm instance serves every entry; only the reached set is recreated per entry.
	 */
	private Algorithm algorithm;
	
	//entries of program
    private EntryPool pool;
    //CPA instance
	private ConfigurableProgramAnalysis cpa;
	//Name of the program
	private final String programDenotation;
	
	//this phase's sever component donnot share with others
	private ShutdownManager phaseShutdownManager;
    private ShutdownNotifier phaseShutdownNotifier;
	private LogManager phaseLogger;
	private Configuration phaseConfig;

	public MultiEntryAlgorithmRunPhase(String pID, Configuration pConfig, LogManager pLogger,
            ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException, IOException {
	    super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
        // Injection must happen before mainAnalysisConfigFile is checked and read below.
        config.inject(this);

        cpa = null;
        programDenotation = GlobalInfo.getInstance().getIoManager().getProgramNames();
        Preconditions.checkNotNull(mainAnalysisConfigFile);
        
        ConfigurationBuilder configurationBuilder = Configuration.builder();
        // pConfig is copied first and the analysis file is loaded afterwards, so the file's
        // settings are layered over the phase's.
        configurationBuilder.copyFrom(pConfig).loadFromFile(mainAnalysisConfigFile);
        phaseConfig = configurationBuilder.build();
        
        // Making this a child of the phase's notifier lets a shutdown from the parent reach the
        // components built with phaseShutdownNotifier.
        phaseShutdownManager = ShutdownManager.createWithParent(shutdownNotifier);
        phaseShutdownNotifier = phaseShutdownManager.getNotifier();
        phaseLogger = logger.withComponentName(getClass().getSimpleName());
    }

    @Override
    protected CPAPhaseStatus prevAction() throws Exception {
        // The factory gets the merged config and phase-specific logger and notifier, so every
        // component it builds sees the analysis file's options.
        factory = new CoreComponentsFactory(phaseConfig, phaseLogger, phaseShutdownNotifier);
        
        Cfa cfa = checkCfa();
        
        // Statistics use the outer config and logger, not the phase ones.
        TsmartMainCPAStatistics statistics = new TsmartMainCPAStatistics(config, logger, "main-cpa-statistics");
        
        cpa = factory.createCPA(cfa, statistics);
        // Stored globally for other components; postAction resets it to null.
        GlobalInfo.getInstance().storeCPA(cpa);
        
        algorithm = factory.createAlgorithm(cpa, programDenotation, cfa, statistics);
        
        pool = new EntryPool();
        StaticEntryStrategyFactory strategyFactory = new StaticEntryStrategyFactory(phaseConfig);
        // The configured static strategy picks the initial entries from the CFA, and each is added
        // to the pool through update.
        Collection<AnalysisEntry> entries = strategyFactory.createStrategy().getInitialEntry(cfa);
        for (AnalysisEntry entry : entries) {
            pool.update(entry);
        }
        
        return CPAPhaseStatus.SUCCESS;
    }
    
    /** 
     * check cfa
     */
    private Cfa checkCfa() throws InvalidConfigurationException{
        // orNull turns an absent CFA into null, which is then reported as a configuration error.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().orNull();
        if ( cfaInfo == null ){
            throw new InvalidConfigurationException("Invalid CFA set up"); 
        }
        return cfaInfo.getCFA();
    }

    @Override
    protected CPAPhaseStatus postAction() throws Exception {
        // cpa stays null if prevAction failed before createCPA.
        if (cpa != null) {
            CPAs.closeCpaIfPossible(cpa, logger);
        }
        CPAs.closeIfPossible(algorithm, logger);
        // Clearing both globals keeps later phases from seeing this phase's CFA and CPA.
        GlobalInfo.getInstance().storeCFA(null);
        GlobalInfo.getInstance().storeCPA(null);
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        // Starting from the best status, each update folds in one entry's result.
        AlgorithmStatus runStatus = AlgorithmStatus.SOUND_AND_PRECISE ;
        System.out.println("Using " + pool.size() + " entries: [" + Joiner.on(", ").join(pool) + "]");
        
        AlgorithmStatus entryRunStatus;
        int numProcessed = 0;
        AnalysisEntry entry;
        
        //prepare for write arg
        String baseOutputDir = GlobalInfo.getInstance().getIoManager().getBasicOutputDirectory();
        
        // Each iteration polls one entry, so the loop ends once every pooled entry has been
        // processed.
        while (!pool.isEmpty()) {
            entryRunStatus = AlgorithmStatus.SOUND_AND_PRECISE;
        
            entry = pool.poll();
            Preconditions.checkArgument(entry != null);
            
            // The total counts processed entries plus those left: with 3 entries initially, the
            // first pass has numProcessed 0 and 2 left after poll, giving [1/3].
            System.out.println(String.format("> [%d/%d] entry: %s (%s)", 
                    numProcessed+1, numProcessed+1+pool.size(), entry.getEntry().getFunctionName(), entry.getEntry().describeFileLocation()));
            System.out.flush();
            
            //according to entry to initial reached set
            StateSpacePartition partition = StateSpacePartition.getDefaultPartition();
            // Initial state and precision are taken at the entry's CFA node in the default
            // partition.
            AbstractState state = cpa.getInitialState(entry.getEntry(), true, partition);
            Precision precision = cpa.getInitialPrecision(entry.getEntry(), partition);
            
            //set unroll bound 
            CPAs.retrieveCPA(cpa, BoundCPA.class).setMaxDepth(entry.getExpectedDepth());
            
            //clear reached set and used the new reachedset
            ReachedSet reachedSet = factory.createReachedSet();
            // A fresh reached set holding only this entry's initial state keeps states from
            // earlier entries out of this run.
            reachedSet.add(state, precision);
            
            //do analysis from an entry
            do {
                // The do-while runs the algorithm at least once per entry, even when
                // stopAfterError is true.
                entryRunStatus = entryRunStatus.update(algorithm.run(reachedSet));
            } while (!stopAfterError && reachedSet.hasWaitingState());
            
            //have an entry
            numProcessed++;
            
            //write arg to file
            if (writeArgToFile) {
                // The first state is the entry's initial state, and the cast requires the CPA to
                // produce ARGState objects.
                ARGState entryState = (ARGState) reachedSet.getFirstState();
                ARGExporter.write(entryState, baseOutputDir + "/arg/" + entry.getEntry().getFunctionName() + ".dot");
            }
            
            System.out.println(String.format("finish entry: %s", entry.getEntry().getFunctionName()));
            //update the total entries' status
            runStatus = runStatus.update(entryRunStatus);
            
            //reset the reached set
            reachedSet.clear();
        }
        
        // The combined status over all entries becomes the phase result.
        phaseResult = new AlgorithmPhaseResult(runStatus);
        return CPAPhaseStatus.SUCCESS;
    }
}
