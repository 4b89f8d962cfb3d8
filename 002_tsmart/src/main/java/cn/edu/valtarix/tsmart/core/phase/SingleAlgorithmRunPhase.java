/*
 * Runs the main analysis once over a single reached set seeded from the configured start points:
 * the main function, every defined function head, or both. The constructor merges the analysis
 * file into the phase configuration and builds a child shutdown manager and logger. prevAction
 * creates the reached set, CPA and algorithm, then seeds the reached set. runPhase runs the
 * algorithm over it. postAction closes components, deletes old DOT files in this phase's arg
 * directory, exports one DOT file per ARG root, and clears the global CFA and CPA.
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
import cn.edu.valtarix.tsmart.core.TsmartCPAChecker;
import cn.edu.valtarix.tsmart.core.TsmartMainCPAStatistics;
import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmStatus;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.core.phase.util.PhaseUtil;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.util.Trouble;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;
import cn.edu.valtarix.tsmart.util.helper.ARGExporter;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;
import cn.edu.valtarix.tsmart.util.helper.CPAs;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

@Options(prefix = "phase.singleAlgorithm")
public class SingleAlgorithmRunPhase extends CPAPhase {
	/**
	 * Defaults to ENTRY only; every kind listed adds its start locations to the same reached set.
	 */
	@Option(
	        secure = true,
	        name = "initialStatesFor",
	        description = "start point of analysis")
	private Set<TsmartCPAChecker.InitialStatesFor> initialStatesFor =
	        Sets.newHashSet(TsmartCPAChecker.InitialStatesFor.ENTRY);
	
	@Option(secure = true, name = "analysis", 
            description = "the configuration of main analysis")
	@FileOption(FileOption.Type.REQUIRED_INPUT_FILE)
	private Path mainAnalysisConfigFile;
	
	/**
	 * When false, the algorithm reruns until no waiting state remains.
	 */
	@Option(
            secure = true,
            name="stopAfterError",
            description="stop after the first error has been found")
	private boolean stopAfterError = true;
	
	
	//Algorithm instance
	private Algorithm algorithm;
	
	//the single algorithm only use the single reached set
	private ReachedSet reachedSet;
	
	//CPA instance
	private ConfigurableProgramAnalysis cpa;
	
	//Name of the program
	private final String programDenotation;
	
	//this phase's sever component donnot share with others
    private ShutdownManager phaseShutdownManager;
    private ShutdownNotifier phaseShutdownNotifier;
    private LogManager phaseLogger;
    private Configuration phaseConfig;
	
	public SingleAlgorithmRunPhase(String pID, Configuration pConfig, LogManager pLogger,
            ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException, IOException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
        // Injection must come first, because mainAnalysisConfigFile is read below.
        config.inject(this);
        
        cpa = null;
        programDenotation = GlobalInfo.getInstance().getIoManager().getProgramNames();
        
        //parsing mainConfig
        ConfigurationBuilder configurationBuilder = Configuration.builder();
        // The inherited config is copied first and the analysis file is loaded over it.
        configurationBuilder.copyFrom(config);
        configurationBuilder.loadFromFile(mainAnalysisConfigFile);
        phaseConfig = configurationBuilder.build();
        
        //init server
        phaseShutdownManager = ShutdownManager.createWithParent(shutdownNotifier);
        phaseShutdownNotifier = phaseShutdownManager.getNotifier();
        phaseLogger = logger.withComponentName(getClass().getSimpleName());
    }

	@Override
    protected CPAPhaseStatus prevAction() throws Exception {
        //check cfa 
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().orNull();
        if (cfaInfo == null ) {
            Trouble.unexpected( "Invalid CFA set up" );
        }
        Cfa cfa = cfaInfo.getCFA();
        
        // Components are built from the merged config, so the analysis file's options apply to
        // them.
        CoreComponentsFactory factory = new CoreComponentsFactory(phaseConfig, phaseLogger, phaseShutdownManager.getNotifier());
        
        // The reached set starts empty and is seeded by initializeReachedSet once the CPA exists.
        reachedSet = factory.createReachedSet();
        
        TsmartMainCPAStatistics statistics = new TsmartMainCPAStatistics(config, logger, "main-cpa-statistics");
        
        cpa = factory.createCPA(cfa, statistics);
        // Published globally; postAction resets it to null.
        GlobalInfo.getInstance().storeCPA(cpa);
        algorithm =  factory.createAlgorithm(cpa, programDenotation, cfa, statistics);
        
        // Seeding must come after cpa is created, since initial states and precisions come from
        // it.
        initializeReachedSet(reachedSet, cpa, cfa, factory, phaseShutdownNotifier, phaseLogger, phaseConfig);
        
        return CPAPhaseStatus.SUCCESS;
    }
	
	@Override
    protected CPAPhaseStatus postAction() throws Exception {
	    // cpa is null if prevAction stopped before createCPA.
	    if (cpa != null) {
	          CPAs.closeCpaIfPossible(cpa, logger);
	    }
	    CPAs.closeIfPossible(algorithm, logger);
	    
	    String program = GlobalInfo.getInstance().getIoManager().getProgramNames();
	    System.out.println( "Analyzed files: " + program );
	    
        // clean the output dir and delete all old arg files
        String argOutputDir = PhaseUtil.outputForCurrentPhase() + "/arg/";
        // Files.walk recurses, so every file ending in .dot, checked case-insensitively, is
        // deleted from the arg folder and its subfolders; the result of delete is not checked.
        if (Files.exists(Paths.get(argOutputDir))) {
            // The try-with-resources closes the directory stream opened by walk.
            try (Stream<java.nio.file.Path> walk = Files.walk(Paths.get(argOutputDir))) {
                walk.forEach(p -> {
                    if (p.toFile().getName().toLowerCase().endsWith(".dot")) {
                        p.toFile().delete();
                    }
                });
            }
        }
        
        // export all ARGs
        List<ARGState> rootStates = getRootStates();
        // Each root becomes its own DOT file in the cleaned folder.
        for (ARGState rootState : rootStates) {
            // generate the function name of this ARG
            CFANode node = AbstractStates.extractLocation(rootState);
            // A root with a CFA location is named after its function; without one it is named by
            // state id, e.g. arg_17 for state 17.
            String subGraphId = 
                node == null ? (String.valueOf("arg_" + rootState.getStateId())) : node.getFunctionName();
            ARGExporter.write(rootState, argOutputDir + subGraphId + ".dot");
        }
	    
	    // Clearing both globals keeps later phases from seeing this phase's CFA and CPA.
	    GlobalInfo.getInstance().storeCFA(null);
	    GlobalInfo.getInstance().storeCPA(null);
		return CPAPhaseStatus.SUCCESS;
	}

	@Override
    protected CPAPhaseStatus runPhase() throws Exception {
	    AlgorithmStatus runStatus;
        // Starting from the best status, each run's result is folded in.
        runStatus = AlgorithmStatus.SOUND_AND_PRECISE ;
        
        // The do-while runs at least once, even when stopAfterError is true.
        do {
            runStatus = runStatus.update(algorithm.run(reachedSet));
        } while ( !stopAfterError && reachedSet.hasWaitingState() );
        
        // The combined status becomes the phase result read by the framework.
        phaseResult = new AlgorithmPhaseResult(runStatus);
        return CPAPhaseStatus.SUCCESS;
    }

	private void initializeReachedSet(ReachedSet reachedSet,
            ConfigurableProgramAnalysis cpa, Cfa cfa,
            CoreComponentsFactory factory, ShutdownNotifier thisPhaseShutdownNotifier,
            LogManager thisPhaseLogger, Configuration thisPhaseConfig) 
                throws InvalidConfigurationException {
	    if (cfa == null) {
	        Trouble.unexpected("No Cfa created in CFACreeatePhase");
	    }
		
		// initialStatesFor is a hash set, so the order in which kinds seed the reached set is not
		// fixed.
		for (TsmartCPAChecker.InitialStatesFor isf : initialStatesFor) {
			ImmutableSet<? extends CFANode> initialLocations;
			switch (isf) {
				case ENTRY:
					// A missing main function skips ENTRY with a printed message instead of
					// failing, leaving other kinds to seed the set.
					if (cfa.getMainFunction() == null) {
						System.out.println("No main function in this initialState: " + isf.toString());
						continue;
					}
					initialLocations = ImmutableSet.of(cfa.getMainFunction());
					break;
				case FUNCTION_ENTRIES:
					initialLocations = ImmutableSet.copyOf(cfa.getDefinedFunctionHeads());
					break;
				// Any other kind is rejected as a configuration error.
				default:
					throw new InvalidConfigurationException("Unsupported initialStatesFor: " + isf);
			}
			addToInitialReachedSet(initialLocations, isf, reachedSet, cpa);
		} 
	}
	
	private void addToInitialReachedSet(ImmutableSet<? extends CFANode> initialLocations,
			TsmartCPAChecker.InitialStatesFor isf, ReachedSet reachedSet, ConfigurableProgramAnalysis cpa) {
		// Every location gets its own initial state and precision in the default partition.
		for (CFANode loc : initialLocations) {
			StateSpacePartition partition = StateSpacePartition.getDefaultPartition();
			AbstractState state = cpa.getInitialState(loc, true, partition);
			Precision precision = cpa.getInitialPrecision(loc, partition);
			reachedSet.add(state, precision);
		}
	}
	
	/**
	 * Root ARG states are collected in the reached set's iteration order; states that are not
	 * ARGState are skipped.
	 */
	public List<ARGState> getRootStates() {
	    List<ARGState> roots = Lists.newArrayList();
	    
	    for ( AbstractState s : reachedSet ) {   
	        
	        if ( !(s instanceof ARGState) ) {
	            continue;
	        }
	        
	        ARGState argNode = (ARGState) s;
	        // The scan stops at the first ARG state with a parent, so only roots that the reached
	        // set yields before any child state are returned.
	        if ( !argNode.getParents().isEmpty() ) {
	            break;
	        }
	        
	        roots.add( argNode );
	    }
	    
	    return roots;
	}
}
