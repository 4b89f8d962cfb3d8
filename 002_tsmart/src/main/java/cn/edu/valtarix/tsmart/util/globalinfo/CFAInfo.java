package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.callgraph.CallGraph;

/**
 * The CFA of the run and what is derived from it.
 */
public class CFAInfo {

    private final Cfa cfa;
    private final CallGraph callGraph;

    public CFAInfo(Cfa pCfa) {
        cfa = pCfa;
        callGraph = new CallGraph(pCfa);
    }

    public Cfa getCFA() {
        return cfa;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }
}
