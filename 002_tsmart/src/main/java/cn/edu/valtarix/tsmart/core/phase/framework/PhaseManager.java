/*
 * Loads the phase list from a configuration file, then runs it through an execution strategy
 * chosen by configuration, currently only sequential. Results and statistics of finished phases
 * are filed under the phase's class name and identifier, so later phases can look them up through
 * the find methods. initialized must run before execute or any findPhase call, because until then
 * the phase list is null. The manager also sets itself as the manager of every loaded phase.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.TsmartMainCPAStatistics;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseExecStrategy;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseResult;
import cn.edu.valtarix.tsmart.core.interfaces.Statistics;
import cn.edu.valtarix.tsmart.core.phase.config.PhaseConfigManager;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Options(prefix = "phase.manager")
public class PhaseManager {

    private final Configuration config;
    private final LogManager logger;
    private final ShutdownManager shutdownManager;
    private final ShutdownNotifier shutdownNotifier;
    private final TsmartMainCPAStatistics stats;

    /**
     * Path of the phase configuration; initialized resolves it with GlobalRelativeLocator before
     * checking that the file exists.
     */
    @Option(secure = true, name = "config",
            description = "the configuration of phase manager")
    private String managerConfig = "config/phase/default.config";

    /**
     * Read once in the constructor; PARALLEL is accepted as an option value but rejected when the
     * strategy is built.
     */
    @Option(secure = true, name = "executionType",
    description = "the execution strategy of phases")
    private ExecutionType executionType = ExecutionType.SEQUENTIAL;

    public enum ExecutionType {
        SEQUENTIAL, PARALLEL
    }

    private List<CPAPhase> phases;
    private CPAPhaseExecStrategy execStrategy;

    /**
     * Two-level maps: fully qualified phase class name, then phase identifier, to the last result
     * or statistics registered for that pair.
     */
    private Map<String, Map<String, CPAPhaseResult>> results = Maps.newHashMap();
    private Map<String, Map<String, Statistics>> statistics = Maps.newHashMap();

    public PhaseManager(final Configuration pConfig, final LogManager pLogger, final ShutdownManager pShutdownManager,
                        final ShutdownNotifier pShutdownNotifier, final TsmartMainCPAStatistics pStats
                        ) throws InvalidConfigurationException {
        config = pConfig;
        // Injection must come before createExecutionStrategy, since executionType only holds the
        // configured value after this call.
        config.inject(this);
        logger = pLogger;
        shutdownManager = pShutdownManager;
        shutdownNotifier = pShutdownNotifier;
        stats = pStats;
        execStrategy = createExecutionStrategy(executionType);
    }


    /**
     * A second registration for the same class and identifier replaces the earlier entry.
     */
    public void registerPhaseResult(CPAPhase phase, CPAPhaseResult result) {
        String klass = phase.getClass().getName();
        String id = phase.getIdentifier();
        if (!results.containsKey(klass)) {
            results.put(klass, Maps.newHashMap());
        }
        results.get(klass).put(id, result);
    }

    public void registerPhaseStats(CPAPhase phase, Statistics stat) {
        String klass = phase.getClass().getName();
        String id = phase.getIdentifier();
        if (!statistics.containsKey(klass)) {
            statistics.put(klass, Maps.newHashMap());
        }
        statistics.get(klass).put(id, stat);
    }

    /**
     * Find Phase Result
     */
    public CPAPhaseResult findOnlyResult(String klass) {
        Map<String, CPAPhaseResult> m = results.get(klass);
        // Throws both when the class never registered a result and when several identifiers did,
        // e.g. two instances "a" and "b" of one phase class.
        if (m == null || m.size() != 1) {
            throw new IllegalStateException("phase results is not unique for " + klass);
        }
        return m.values().iterator().next();
    }

    public CPAPhaseResult findPhaseResult(String klass, String id) {
        Map<String, CPAPhaseResult> m = results.get(klass);
        return m == null ? null : m.get(id);
    }


    /**
     * Find Phase Statistics Result
     */
    public Statistics findOnlyStat(String klass) {
        Map<String, Statistics> m = statistics.get(klass);
        if (m == null || m.size() != 1) {
            throw new IllegalStateException("phase statistics is not unique for " + klass);
        }
        return m.values().iterator().next();
    }

    /**
     * Returns null for an unknown class or identifier, unlike findOnlyStat, which throws.
     */
    public Statistics findPhaseStat(String klass, String id) {
        Map<String, Statistics> m = statistics.get(klass);
        return m == null ? null : m.get(id);
    }

    /**
     * Find Phase(s)
     */
    public List<CPAPhase> findPhase(Class<CPAPhase> klass) {
        // isAssignableFrom also matches subclasses, so phases of derived classes are included.
        return phases.stream().
                filter(p -> klass.isAssignableFrom(p.getClass())).
                collect(Collectors.toList());
    }

    public Optional<CPAPhase> findPhase(String name) {
        List<CPAPhase> results = phases.stream().filter(p -> Objects.equal(p.getIdentifier(), name)).
                collect(Collectors.toList());
        // Identifiers are compared with null-aware equality, so a null name matches phases whose
        // identifier is null.
        if (results.size() > 1) {
            throw new RuntimeException("Multiple phase with the same name: " + name);
        } else if (results.size() == 1) {
            return Optional.of(Iterables.getOnlyElement(results));
        }

        return Optional.absent();
    }

    /**
     * Delegates to the strategy; the returned status is dropped, so callers see failure only
     * through exceptions or the strategy's own side effects.
     */
    public void execute() throws Exception {
        execStrategy.exec(phases);
    }

    public void initialized() throws InvalidConfigurationException, IOException {

        File configFile = new File(GlobalRelativeLocator.getInstance().resolve(managerConfig));
        if (!configFile.exists()) {
            throw new InvalidConfigurationException(
                    "Phase configuration file not exist: " + configFile);
        }
        // The phase configuration manager gets the absolute path and shares this manager's
        // configuration, logger and shutdown objects.
        PhaseConfigManager manager =
                new PhaseConfigManager(
                        configFile.getAbsolutePath(), config,
                        logger, shutdownManager, shutdownNotifier);
        manager.initialize();
        phases = manager.createPhases();

        // Each phase gets a back-reference so it can query results of earlier phases through this
        // manager.
        for (CPAPhase phase : phases) {
            phase.setManager(this);
        }
    }

    /**
     * Every path either returns the sequential strategy or throws, so a constructed manager always
     * has a strategy.
     */
    private CPAPhaseExecStrategy createExecutionStrategy(ExecutionType type) throws InvalidConfigurationException {
        switch (type) {
            case SEQUENTIAL:
                return new SequentialExecStrategy(this, logger);
            case PARALLEL:
                throw new InvalidConfigurationException("Parallel execution of phase is not supported yet.");
        }

        throw new InvalidConfigurationException("Invalid execution strategy chosen");
    }

    /**
     * The null check guards calls made while the constructor has not yet assigned the strategy.
     */
    public Optional<CPAPhase> currentWorkingPhase() {
        return execStrategy == null ? Optional.absent() : execStrategy.currentPhase();
    }
}
