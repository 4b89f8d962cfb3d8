/*
 * Holds one shared backward trace generator, created eagerly, which the checker report sites pass
 * to their base class.
 */
package cn.edu.valtarix.tsmart.cpa.checker.trace;

import cn.edu.valtarix.tsmart.report.trace.generator.BackwardTraceGenerator;

public class CheckerTraceGenerator extends BackwardTraceGenerator {
    private static final CheckerTraceGenerator INSTANCE = new CheckerTraceGenerator();

    public static CheckerTraceGenerator getInstance() {
        return INSTANCE;
    }
}
