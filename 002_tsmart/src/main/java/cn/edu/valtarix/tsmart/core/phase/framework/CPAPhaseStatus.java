/*
 * Two-valued outcome of a phase run, with helpers that combine two or three outcomes so that any
 * FAIL makes the combination FAIL.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

public enum CPAPhaseStatus {
    SUCCESS,
    FAIL;

    /**
     * Only FAIL is tested, so a null argument counts as success: mergeResult(null, SUCCESS)
     * returns SUCCESS.
     */
    public static CPAPhaseStatus mergeResult(CPAPhaseStatus r1, CPAPhaseStatus r2) {
        if (r1 == FAIL || r2 == FAIL) {
            return FAIL;
        }
        return SUCCESS;
    }

    public static CPAPhaseStatus mergeResult3(CPAPhaseStatus r1, CPAPhaseStatus r2, CPAPhaseStatus r3) {
        if (r1 == FAIL || r2 == FAIL || r3 == FAIL) {
            return FAIL;
        }
        return SUCCESS;
    }
}
