/*
 * Builds the parts of one analysis from a single configuration: a reached-set factory, a CPA
 * builder that shares that factory, and an algorithm factory. createCPA and createAlgorithm pass
 * the caller's sub-statistics collection to their results when the stats object is non-null and
 * the result provides statistics. createReachedSet makes a fresh reached set from the shared
 * factory on each call.
 */
package cn.edu.valtarix.tsmart.core;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.algorithm.AlgorithmFactory;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.interfaces.StatisticsProvider;
import cn.edu.valtarix.tsmart.core.reachedset.ReachedSetFactory;
import cn.edu.valtarix.tsmart.cpa.CPABuilder;

import com.google.common.base.Preconditions;

@Options(prefix = "analysis")
public class CoreComponentsFactory
{
    private final Configuration config;
    private final LogManager logger;
    private final ShutdownManager shutdownManager;
    private final ShutdownNotifier shutdownNotifier;
    private final ReachedSetFactory reachedSetFactory;

    private final CPABuilder cpaFactory;

    private final AlgorithmFactory algorithmFactory;

    public CoreComponentsFactory(Configuration config, LogManager logger, ShutdownNotifier shutdownNotifier)
            throws InvalidConfigurationException
    {
        config.inject(this);

        this.config = config;
        this.logger = logger;
        // A child shutdown manager is created under the given notifier, and its notifier is kept
        // for the algorithms.
        this.shutdownManager = ShutdownManager.createWithParent(shutdownNotifier);
        this.shutdownNotifier = shutdownManager.getNotifier();

        this.reachedSetFactory = new ReachedSetFactory(config);
        // Here shutdownNotifier is the constructor parameter, so the CPA builder gets the parent
        // notifier, while createAlgorithm passes the child's.
        this.cpaFactory = new CPABuilder(config, logger, shutdownNotifier, reachedSetFactory);
        this.algorithmFactory = new AlgorithmFactory(config);
    }

    public Algorithm createAlgorithm(ConfigurableProgramAnalysis cpa, String programDenotation, Cfa cfa,
                                     TsmartMainCPAStatistics stats) throws InvalidConfigurationException {
        Algorithm algorithm = algorithmFactory.createAlgorithm(cpa, programDenotation, cfa, stats,
                logger, config, shutdownNotifier);
        // A null algorithm from the factory fails at once with NullPointerException.
        Preconditions.checkNotNull(algorithm);

        // stats may be null, in which case nothing is registered. Otherwise the algorithm's
        // collectStatistics receives the shared sub-statistics collection.
        if (stats != null && algorithm instanceof StatisticsProvider) {
            ((StatisticsProvider)algorithm).collectStatistics(stats.getSubStatistics());
        }
        return algorithm;
    }

    public ConfigurableProgramAnalysis createCPA(Cfa cfa, TsmartMainCPAStatistics stats)
            throws InvalidConfigurationException, CPAException
    {
        ConfigurableProgramAnalysis cpa = cpaFactory.buildCPA(cfa);

        if (stats != null && cpa instanceof StatisticsProvider) {
            ((StatisticsProvider)cpa).collectStatistics(stats.getSubStatistics());
        }

        return cpa;
    }

    public ReachedSet createReachedSet()
    {
        // Each call creates a new reached set from the same factory object that the CPA builder
        // received.
        ReachedSet reachedSet = reachedSetFactory.create();
        Preconditions.checkNotNull(reachedSet);

        return reachedSet;
    }

    public ReachedSetFactory getReachedSetFactory()
    {
        return reachedSetFactory;
    }
}
