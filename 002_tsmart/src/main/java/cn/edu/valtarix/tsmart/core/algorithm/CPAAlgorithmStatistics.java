package cn.edu.valtarix.tsmart.core.algorithm;

import cn.edu.valtarix.tsmart.core.interfaces.Statistics;

import java.io.PrintStream;

/**
 * Counts of a worklist algorithm.
 */
public class CPAAlgorithmStatistics implements Statistics {

    int countIterations = 0;
    int countSuccessors = 0;
    int countStop = 0;
    int countMerge = 0;

    @Override
    public void printStatistics(PrintStream out) {
        out.println("Number of iterations:   " + countIterations);
        out.println("Number of successors:   " + countSuccessors);
        out.println("Number of merges:       " + countMerge);
        out.println("Number of stopped:      " + countStop);
    }

    @Override
    public String getName() {
        return "CPA algorithm";
    }
}
