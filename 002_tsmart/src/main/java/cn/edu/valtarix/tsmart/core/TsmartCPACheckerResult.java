package cn.edu.valtarix.tsmart.core;

/**
 * Outcome of a checker run, as statistics printing receives it.
 */
public class TsmartCPACheckerResult {

    /**
     * No outcome is told apart yet: the statistics ignore it.
     */
    public enum Result {
    }
}
