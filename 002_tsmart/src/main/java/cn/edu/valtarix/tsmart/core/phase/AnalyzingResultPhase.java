/*
 * Defines a phase whose real work happens after its run step. It prints a reports heading, then
 * passes the shared report collector through a sequential filter built from the phase
 * configuration. It then clears that filter and prints the collected traces and summary to
 * standard output. The before and run steps do nothing and always report success.
 */
package cn.edu.valtarix.tsmart.core.phase;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.report.ReportCollector;
import cn.edu.valtarix.tsmart.report.filter.ReportFilter;
import cn.edu.valtarix.tsmart.report.filter.SequentialFilter;

public class AnalyzingResultPhase extends CPAPhase {

	private final ReportFilter filter;

	public AnalyzingResultPhase(String resultID, Configuration config, LogManager logger, ShutdownManager shutdownManager,
								ShutdownNotifier shutdownNotifier)
			throws InvalidConfigurationException {
		super(resultID, config, logger, shutdownManager, shutdownNotifier);
		// Built once, from the same configuration handed to the base class, and used only in
		// postAction.
		filter = new SequentialFilter(config);
	}

	@Override
	protected CPAPhaseStatus prevAction() throws Exception {
		return CPAPhaseStatus.SUCCESS;
	}

	@Override
	protected CPAPhaseStatus postAction() throws Exception {
		System.out.println("== Reports ==");
		// The collector applies the filter before the filter is cleared and before anything is
		// printed, so the summary reflects the filtered reports.
		ReportCollector.getInstance().filter(filter);
		filter.clear();
		ReportCollector.getInstance().showTraceAndSummary(System.out);
		return CPAPhaseStatus.SUCCESS;
	}

	@Override
	protected CPAPhaseStatus runPhase() throws Exception {
		return CPAPhaseStatus.SUCCESS;
	}
}
