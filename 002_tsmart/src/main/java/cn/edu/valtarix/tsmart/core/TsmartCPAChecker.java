/*
 * Holds the inputs of one analysis run and drives it. The constructor injects the comma-separated
 * input and override program lists from the configuration, rejects an empty input list and records
 * both lists in GlobalInfo. run then creates the statistics holder and a PhaseManager, stores the
 * manager in GlobalInfo, and initializes and executes it. Meanwhile the calling thread is
 * interrupted if a shutdown is requested.
 */
package cn.edu.valtarix.tsmart.core;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.framework.PhaseManager;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

@Options
public class TsmartCPAChecker {
    @Option(secure=true, name="input.programs",
            description="input programs (separated by ',')")
    private String programDenotations = "";

    @Option(secure=true, name="input.override",
            description="input programs which can override symbols (separated by ',')")
    private String overrideProgramDenotations = "";

    private final LogManager logger;
    private final Configuration config;
    private final ShutdownManager shutdownManager;
    private final ShutdownNotifier shutdownNotifier;


    public TsmartCPAChecker(
            Configuration cpaConfig, LogManager logManager, ShutdownManager shutdownManager) throws InvalidConfigurationException {
        this.config = cpaConfig;
        this.logger = logManager;
        this.shutdownManager = shutdownManager;
        this.shutdownNotifier = shutdownManager.getNotifier();

        // Injection must come before the emptiness check, since it is what fills the two option
        // fields.
        config.inject(this);
        if (programDenotations.isEmpty())
            throw new InvalidConfigurationException("No valid input programs are specified!");

        GlobalInfo.getInstance().updateInputPrograms(programDenotations);
        GlobalInfo.getInstance().updateOverrideInputPrograms(overrideProgramDenotations);
    }

    public void run()
    {
        ShutdownNotifier.ShutdownRequestListener interruptThreadOnShutdown = ShutdownNotifier.interruptCurrentThreadOnShutdown();
        // The listener interrupts the thread that called run. It is removed in finally so it does
        // not fire after run returns.
        shutdownNotifier.register(interruptThreadOnShutdown);

        try {
            TsmartMainCPAStatistics stats = new TsmartMainCPAStatistics(config, logger, this.getClass().getSimpleName());
            PhaseManager phaseManager = new PhaseManager(config, logger, shutdownManager, shutdownNotifier, stats);
            // Stored globally before initialization and execution, which makes it reachable
            // through GlobalInfo while phases run.
            GlobalInfo.getInstance().storePhaseManager(phaseManager);
            phaseManager.initialized();
            phaseManager.execute();
        } catch (Exception e) {
            // Every checked or unchecked exception is printed and rethrown wrapped, so callers see
            // only RuntimeException.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            shutdownNotifier.unregister(interruptThreadOnShutdown);
        }
    }

    /**
     * Kinds of locations where initial states can be placed.
     */
    public enum InitialStatesFor
    {
        /**
         * Program entry points, i.e, main function.
         */
        ENTRY,

        /**
         * Function entry points, i.e, entry of every functions.
         */
        FUNCTION_ENTRIES,

        /**
         * Selected target mainCPA points, i.e, process function of selected targets.
         */
        TARGET,

        /**
         * Program exit.
         */
        EXIT,

        /**
         * Function exit.
         */
        FUNCTION_SINKS,

        /**
         * All program exits and unreachable nodes.
         */
        PROGRAM_SINKS,

          /**
         * Entry is the multi-entry
         */
        MULTI_ENTRY;
    }
}
