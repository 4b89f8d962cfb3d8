/*
 * An empty phase result: getInstance returns one shared instance kept in a static field, though
 * the public default constructor can still make others.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

import cn.edu.valtarix.tsmart.core.interfaces.CPAPhaseResult;

public class CPAPhaseEmptyResult implements CPAPhaseResult {

    private static final CPAPhaseEmptyResult INSTANCE = new CPAPhaseEmptyResult();

    public static CPAPhaseEmptyResult getInstance() {
        return INSTANCE;
    }

}
