/*
 * Runs passes over a CFA. An intra-procedural pass runs once per defined function with that
 * function's node set, and execution stops and returns false at the first function whose pass
 * returns false; with no defined functions it returns true. An inter-procedural pass is simply
 * delegated.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.pass;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;

/**
 * Applying a pass to CFA.
 */
public class PassExecutor {

    public static boolean execute(Cfa cfa, IntraProcPass pass) throws CfaPassException {
        for (FunctionEntryNode entry: cfa.getDefinedFunctionHeads()) {
            if (! pass.apply(cfa, entry, cfa.getFunctionNodes(entry.getFunctionName()))) {
                return false;
            }
        }

        return true;
    }

    public static boolean execute(Cfa cfa, InterProcPass pass) throws CfaPassException {
        return pass.apply(cfa);
    }
}
