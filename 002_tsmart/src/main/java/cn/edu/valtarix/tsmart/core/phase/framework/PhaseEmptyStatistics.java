/*
 * A statistics object that prints nothing and reports a fixed name; the private constructor limits
 * it to the one instance returned by getInstance.
 */
package cn.edu.valtarix.tsmart.core.phase.framework;

import cn.edu.valtarix.tsmart.core.interfaces.Statistics;

import java.io.PrintStream;

public class PhaseEmptyStatistics implements Statistics {

    private static final PhaseEmptyStatistics INSTANCE = new PhaseEmptyStatistics();

    private PhaseEmptyStatistics() {
    }

    public static PhaseEmptyStatistics getInstance() {
        return INSTANCE;
    }

    @Override
    public void printStatistics(PrintStream out) {
    }

    @Override
    public String getName() {
        return "<Empty Statistics>";
    }
}
