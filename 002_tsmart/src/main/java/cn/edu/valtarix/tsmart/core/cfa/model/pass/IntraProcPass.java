package cn.edu.valtarix.tsmart.core.cfa.model.pass;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

import java.util.Set;

/**
 * An intra-procedural pass applied on the CFA.
 */
public interface IntraProcPass {

    /**
     * Apply this pass on the given function. The function entry is given along with a set of nodes in the function.
     *
     * @param cfa the cfa
     * @param function the function entry node
     * @param nodes nodes set
     * @return the result
     */
    boolean apply(Cfa cfa, FunctionEntryNode function, Set<CFANode> nodes) throws CfaPassException;
}
