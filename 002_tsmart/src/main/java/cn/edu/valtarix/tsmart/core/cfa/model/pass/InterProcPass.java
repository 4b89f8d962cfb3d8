package cn.edu.valtarix.tsmart.core.cfa.model.pass;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;

/**
 * An inter-procedural pass applied on CFA.
 */
public interface InterProcPass {
    /**
     * Apply this pass on the given CFA.
     *
     * @param cfa the CFA to apply to.
     * @return the result of the pass
     */
    boolean apply(Cfa cfa) throws CfaPassException;
}
