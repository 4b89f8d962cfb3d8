package cn.edu.valtarix.tsmart.core.interfaces;

import java.io.PrintStream;

/**
 * Figures a component collected, printed on demand.
 */
public interface Statistics {

    void printStatistics(PrintStream out);

    String getName();
}
