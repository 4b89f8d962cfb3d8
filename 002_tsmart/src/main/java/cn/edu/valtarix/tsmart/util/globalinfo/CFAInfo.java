package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;

/**
 * The CFA of the run and what is derived from it.
 */
public class CFAInfo {

    private final Cfa cfa;
    private CallGraph callGraph = null;

    public CFAInfo(Cfa pCfa) {
        cfa = pCfa;
    }

    public Cfa getCFA() {
        return cfa;
    }

    /**
     * Built from the CFA on first use.
     */
    public CallGraph getCallGraph() {
        if (callGraph == null) {
            callGraph = new CallGraph(cfa);
        }
        return callGraph;
    }
}
