/*
 * Picks the exploration algorithm for a run from configuration. The constructor injects the
 * options under the "analysis" prefix into algorithmType, so that option must be in the
 * configuration given to the constructor. createAlgorithm then switches on the stored field and
 * builds the chosen algorithm over the given CPA, logger and shutdown notifier.
 */
package cn.edu.valtarix.tsmart.core.algorithm;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.TsmartMainCPAStatistics;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.cpa.imchecker.algorithm.IMCheckerAlgorithm;

/**
 * Creates the algorithm named by option analysis.algorithm: the worklist CPA algorithm (CPA) or
 * the path-collecting algorithm of the IMChecker run (IMCHECKER).
 */
@Options(prefix = "analysis")
public class AlgorithmFactory {

    public enum AlgorithmType {
        CPA,
        IMCHECKER
    }

    /**
     * Stays CPA when the option is not set.
     */
    @Option(secure = true, name = "algorithm", description = "the algorithm that explores the reached set")
    private AlgorithmType algorithmType = AlgorithmType.CPA;

    public AlgorithmFactory(Configuration config) throws InvalidConfigurationException {
        config.inject(this);
    }

    public Algorithm createAlgorithm(
            ConfigurableProgramAnalysis cpa,
            String programDenotation,
            Cfa cfa,
            TsmartMainCPAStatistics stats,
            LogManager logger,
            Configuration config,
            ShutdownNotifier shutdownNotifier)
            throws InvalidConfigurationException {
        switch (algorithmType) {
            case IMCHECKER:
                return new IMCheckerAlgorithm(cpa, logger, shutdownNotifier, true);
            case CPA:
            default:
                // The main statistics are handed to CPAAlgorithm in its iteration-listener
                // position, so they are notified once its worklist loop ends.
                return new CPAAlgorithm(cpa, logger, shutdownNotifier, stats);
        }
    }
}
