package cn.edu.valtarix.tsmart.cpa.checker;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.checker.trace.CheckerSite;
import cn.edu.valtarix.tsmart.report.ReportCollector;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import java.util.List;

/**
 * A checker looks at the states of the other analyses around each edge: preEdge before the edge
 * is taken (states before it), postEdge after (the successor states). Findings are reported at
 * the edge the analysis is taking.
 */
public abstract class AbstractChecker {

    public abstract void preEdge(List<AbstractState> pStates, CFAEdge pCfaEdge);

    public abstract void postEdge(List<AbstractState> pStates, CFAEdge pCfaEdge);

    protected void reportHere(Weakness weakness, String message) {
        ReportCollector.getInstance().collect(new CheckerSite(weakness, message));
    }
}
