/*
 * Holds one function's dereference summary as an immutable map from each Probability to a set of
 * access paths. The constructor makes sure every probability is a key. GatedActionSummaryComputer
 * builds it with the May set minus the Must paths, so the two sets are disjoint. It reads the map
 * back through getDeref when it binds a callee's paths at a call site.
 */
package cn.edu.valtarix.tsmart.cpa.gaap.summary;

import cn.edu.valtarix.tsmart.core.summary.FunctionSummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.SummaryInstance;
import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;
import cn.edu.valtarix.tsmart.cpa.gaap.util.Probability;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.AccessPath;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * Summary of a function: the access paths (in terms of its parameters and globals) it
 * dereferences, by probability. A probability without paths maps to the empty set.
 */
public class GatedActionFunctionInstance implements FunctionSummaryInstance {
    private final FunctionSubject subject;
    private final ImmutableMap<Probability, Set<AccessPath>> deref;

    public GatedActionFunctionInstance(FunctionSubject subject, Map<Probability, ? extends Set<AccessPath>> deref) {
        this.subject = subject;
        ImmutableMap.Builder<Probability, Set<AccessPath>> b = ImmutableMap.builder();
        // Looping over every enum constant means getDeref().get(p) is never null: a probability
        // missing from the input gets an empty set, and present sets are copied into immutable
        // ones.
        for (Probability p : Probability.values()) {
            b.put(p, deref.containsKey(p) ? ImmutableSet.copyOf(deref.get(p)) : ImmutableSet.of());
        }
        this.deref = b.build();
    }

    public Map<Probability, Set<AccessPath>> getDeref() {
        return deref;
    }

    @Override
    public FunctionSubject getFunctionSubject() {
        return subject;
    }

    @Override
    public boolean isEqualTo(SummaryInstance rhs) {
        // Only the dereference maps are compared, not the subject, so two summaries with equal
        // path sets count as the same result.
        return rhs instanceof GatedActionFunctionInstance && deref.equals(((GatedActionFunctionInstance) rhs).deref);
    }

    @Override
    public String toString() {
        return "deref " + deref;
    }
}
