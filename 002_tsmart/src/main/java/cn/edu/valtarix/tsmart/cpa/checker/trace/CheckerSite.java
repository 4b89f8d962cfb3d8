/*
 * Report site for a given weakness that takes its argument state, node and edge from the current
 * global analysis state when built and uses the shared checker trace generator.
 */
package cn.edu.valtarix.tsmart.cpa.checker.trace;

import cn.edu.valtarix.tsmart.report.trace.site.ValueCausedSite;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

public class CheckerSite extends ValueCausedSite {
    public CheckerSite(Weakness weakness, String message) {
        super(weakness, message, GlobalInfo.getInstance().getGlobalState().getArgState(),
                GlobalInfo.getInstance().getGlobalState().getNode(),
                GlobalInfo.getInstance().getGlobalState().getEdge(),
                CheckerTraceGenerator.getInstance());
    }
}
