package cn.edu.valtarix.tsmart.cpa.gaap.util;

/**
 * Whether an action happens on every path (Must) or on some path (May).
 */
public enum Probability {
    Must, May
}
