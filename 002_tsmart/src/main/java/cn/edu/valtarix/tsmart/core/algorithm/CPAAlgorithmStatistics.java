package cn.edu.valtarix.tsmart.core.algorithm;

import cn.edu.valtarix.tsmart.core.interfaces.Statistics;

import java.io.PrintStream;

/**
 * Figures of a worklist algorithm; none are counted.
 */
public class CPAAlgorithmStatistics implements Statistics {

    @Override
    public void printStatistics(PrintStream out) {
    }

    @Override
    public String getName() {
        return "CPA algorithm";
    }
}
