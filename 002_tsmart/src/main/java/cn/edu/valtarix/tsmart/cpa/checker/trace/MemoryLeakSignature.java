/*
 * Report signature keyed only by the allocating instruction; equality and hashing both delegate to
 * that instruction.
 */
package cn.edu.valtarix.tsmart.cpa.checker.trace;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.report.trace.signature.Signature;

import java.util.Objects;

/**
 * Leaks of memory allocated at the same instruction are one finding.
 */
public class MemoryLeakSignature implements Signature {
    private final Instruction site;

    public MemoryLeakSignature(Instruction site) {
        this.site = site;
    }

    @Override
    public boolean equals(Object o) {
        // Two signatures with null sites compare equal. instanceof also accepts subclasses as
        // equal when their sites match.
        return o instanceof MemoryLeakSignature && Objects.equals(site, ((MemoryLeakSignature) o).site);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(site);
    }
}
