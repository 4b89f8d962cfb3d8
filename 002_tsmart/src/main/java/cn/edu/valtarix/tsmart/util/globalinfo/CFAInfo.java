package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;

/**
 * The CFA of the run and what is derived from it.
 */
public class CFAInfo {

    private final Cfa cfa;

    public CFAInfo(Cfa pCfa) {
        cfa = pCfa;
    }

    public Cfa getCFA() {
        return cfa;
    }
}
