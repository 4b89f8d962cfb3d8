/*
 * Holds the result of one function's pointer-access summary: the function it describes plus two
 * sets fixed at construction.
 */
package cn.edu.valtarix.tsmart.cpa.accesspath.summary;

import cn.edu.valtarix.tsmart.core.summary.FunctionSummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Summary of a function: the pointers (access paths in terms of its parameters and globals) whose
 * memory it frees, and the sources (heap allocations) it creates.
 */
public class PointerAccessFunctionInstance implements FunctionSummaryInstance {
    private final FunctionSubject subject;
    private final ImmutableSet<AccessPath> removed;
    private final ImmutableSet<ApSource> created;

    /**
     * Both sets are copied into immutable sets, so later changes to the caller's sets, including
     * live filtered views, do not reach the summary.
     */
    public PointerAccessFunctionInstance(FunctionSubject subject, Set<AccessPath> removed, Set<ApSource> created) {
        this.subject = subject;
        this.removed = ImmutableSet.copyOf(removed);
        this.created = ImmutableSet.copyOf(created);
    }

    public Set<AccessPath> getRemoved() {
        return removed;
    }

    public Set<ApSource> getCreated() {
        return created;
    }

    @Override
    public FunctionSubject getFunctionSubject() {
        return subject;
    }

    @Override
    public boolean isEqualTo(SummaryInstance rhs) {
        // Compares only the removed and created sets, not the subject, and set equality ignores
        // order. Any other SummaryInstance type is unequal.
        return rhs instanceof PointerAccessFunctionInstance
                && removed.equals(((PointerAccessFunctionInstance) rhs).removed)
                && created.equals(((PointerAccessFunctionInstance) rhs).created);
    }

    @Override
    public String toString() {
        return "removed " + removed + ", created " + created;
    }
}
