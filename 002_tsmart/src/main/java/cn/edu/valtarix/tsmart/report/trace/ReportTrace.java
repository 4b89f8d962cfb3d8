/*
 * Bundles a weakness, its target site, the hint trace leading there and the reason it holds; all
 * four are fixed at construction and only read back.
 */
package cn.edu.valtarix.tsmart.report.trace;

import cn.edu.valtarix.tsmart.report.reasonable.Reason;
import cn.edu.valtarix.tsmart.report.trace.site.TargetSite;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

/**
 * The trace computed for a report site, with the reason it holds.
 */
public class ReportTrace {

	private final Weakness weakness;
	private final TargetSite site;
	private final HintTrace trace;
	private final Reason reason;

	public ReportTrace(Weakness weakness, TargetSite site, HintTrace trace, Reason reason) {
		this.weakness = weakness;
		this.site = site;
		this.trace = trace;
		this.reason = reason;
	}

	public Weakness getWeakness() {
		return weakness;
	}

	public TargetSite getSite() {
		return site;
	}

	public HintTrace getTrace() {
		return trace;
	}

	public Reason getReason() {
		return reason;
	}
}
