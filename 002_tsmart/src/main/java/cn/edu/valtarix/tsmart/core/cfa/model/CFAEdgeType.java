package cn.edu.valtarix.tsmart.core.cfa.model;

/**
 * Types for the edges in the CFA.
 */
public enum CFAEdgeType {

    /**
     * represents no effect. ex. the original instruction is goto, br, etc.
     */
    BLANK_EDGE,

    /**
     * the edge that assume the condition.
     */
    ASSUME_EDGE,

    /**
     * PHI functions
     */
    PHI_EDGE,

    /**
     * statements other than function calls and assumptions.
     */
    INSTRUCTION_EDGE,

    /**
     * declaration of global variable
     */
    GLOBAL_DECL_EDGE,

    /**
     * function call with actual parameter
     */
    FUNCTION_CALL_EDGE,

    /**
     * function return with the optional return value
     */
    FUNCTION_RETURN_EDGE,

    /**
     * for function summarization
     */
    FUNCTION_SUMMARY_EDGE,

    /**
     * for loop summarization
     */
    LOOP_SUMMARY_EDGE
}
