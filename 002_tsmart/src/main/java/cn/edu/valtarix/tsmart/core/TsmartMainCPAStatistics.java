/*
 * Statistics holder for one run that is also passed around as an iteration listener and as a phase
 * result. Its main use is the sub-statistics collection, which CoreComponentsFactory hands to CPAs
 * and algorithms to fill. It also holds a CFA with its creator statistics, which can be copied
 * from another instance. Printing and the iteration callback do nothing.
 */
package cn.edu.valtarix.tsmart.core;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.interfaces.Algorithm;
import cn.edu.valtarix.tsmart.core.interfaces.AlgorithmIterationListener;
import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseResult;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.core.interfaces.Statistics;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

@Options
public class TsmartMainCPAStatistics implements Statistics, AlgorithmIterationListener, CPAPhaseResult {
    private static final int MAX_SIZE_FOR_REACHED_STATISTICS = 1000000;
    private final LogManager logger;
    /**
     * Returned directly by getSubStatistics, so callers add to this same list.
     */
    private final Collection<Statistics> subStats;
    /**
     * Assigned only in transferCFAStatistics.
     */
    private Statistics cfaCreatorStatistics;
    private Cfa cfa;
    private final String name;

    public TsmartMainCPAStatistics(Configuration config, LogManager logger, String name) throws InvalidConfigurationException
    {
        this.logger = logger;
        this.name = name;
        config.inject(this);
        subStats = new ArrayList<>();
    }

    /**
     * The result and reached set are ignored; the call ends in the empty printStatistics below.
     */
    public void printStatistics(PrintStream out, TsmartCPACheckerResult.Result result, ReachedSet reached) {
        printStatistics(out);
    }

    @Override
    public void printStatistics(PrintStream printStream) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void afterAlgorithmIteration(Algorithm algorithm, ReachedSet reachedSet) {

    }

    public void setCFA(Cfa pCFA)
    {
        cfa = pCFA;
    }

    /**
     * Fetch CFA related statistics from argument pStatistics. The CFA is taken over whenever
     * pStatistics has one.
     * @param pStatistics
     *          source of fetched information
     * @return true  if pStatistics has both a CFA and CFA creator statistics
     *         false otherwise
     */
    public boolean transferCFAStatistics(TsmartMainCPAStatistics pStatistics)
    {
        // With no CFA in the source nothing is copied, not even creator statistics. With a CFA but
        // no creator statistics, the CFA is copied, the existing creator statistics stay, and
        // false is returned.
        if(pStatistics.cfa != null) {
            cfa = pStatistics.cfa;
            if(pStatistics.cfaCreatorStatistics != null) {
                cfaCreatorStatistics = pStatistics.cfaCreatorStatistics;
                return true;
            }
        }
        return false;
    }

    public Collection<Statistics> getSubStatistics() {
        return this.subStats;
    }
}
