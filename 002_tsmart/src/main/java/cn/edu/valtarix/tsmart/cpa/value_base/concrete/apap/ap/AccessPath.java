/*
 * Represents an immutable path: a source (argument, null, global, heap call, alloca or register)
 * followed by a list of shift and dereference steps, tagged with the type of its last step. New
 * paths come only from the static factories and from accurateShift and deref, which copy the steps
 * and add one. Equality and hashing use only the source and steps, so one path reached under
 * different types counts once in sets and as a map key.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ApSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.GlobalSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.HeapSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.LocalSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.NullSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.ParameterSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr.RegisterSource;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.ApOffset;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.ApStep;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.Deref;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step.Shift;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A source followed by steps: shifts by a byte offset and dereferences. The path denotes the
 * address (or value) reached, of the given type. Equality ignores the type.
 */
public class AccessPath {
    private final ApSource source;
    /**
     * Held in order from the source outward.
     */
    private final ImmutableList<ApStep> steps;
    /**
     * Not part of equals or hashCode.
     */
    private final Type type;

    private AccessPath(ApSource source, ImmutableList<ApStep> steps, Type type) {
        this.source = source;
        this.steps = steps;
        this.type = type;
    }

    private static AccessPath of(ApSource source) {
        // A root path has no steps and takes its source's type.
        return new AccessPath(source, ImmutableList.of(), source.getType());
    }

    public static AccessPath createArgPath(Argument arg) {
        return of(new ParameterSource(arg));
    }

    public static AccessPath createNullPath(Type type) {
        return of(new NullSource(type));
    }

    public static AccessPath createGlobalPath(GlobalObject global) {
        return of(new GlobalSource(global));
    }

    public static AccessPath createHeapPath(CallInst call) {
        return of(new HeapSource(call));
    }

    public static AccessPath createLocalPath(AllocaInst alloca) {
        return of(new LocalSource(alloca));
    }

    public static AccessPath createRegisterPath(Instruction inst) {
        return of(new RegisterSource(inst));
    }

    public ApSource getSource() {
        return source;
    }

    /**
     * The steps with the last one on top, so peek gives the last step.
     */
    public Deque<ApStep> getSteps() {
        // Each call returns a fresh deque, and descendingIterator walks it in source order, as
        // AccessPathUtil.append does.
        return new ArrayDeque<>(steps.reverse());
    }

    public Type getType() {
        return type;
    }

    /**
     * Moves the path by offset bytes; the result has the given type and element width. A shift
     * right after another shift is merged into it, e.g. [4_7] then 8 gives [12_..].
     */
    public AccessPath accurateShift(ApOffset offset, Type newType, long width) {
        List<ApStep> newSteps = Lists.newArrayList(steps);
        // Only a shift directly at the end is folded; after a Deref a new Shift step is added.
        if (!newSteps.isEmpty() && newSteps.get(newSteps.size() - 1) instanceof Shift) {
            Shift last = (Shift) newSteps.remove(newSteps.size() - 1);
            // The removed shift's type and width are dropped and the new ones kept.
            offset = ApOffset.merge(last.getOffset(), offset);
        }
        newSteps.add(new Shift(offset, newType, width));
        return new AccessPath(source, ImmutableList.copyOf(newSteps), newType);
    }

    /**
     * The value stored at this address, of the given type.
     */
    public AccessPath deref(Type valueType) {
        // The source is kept and the steps are copied with one Deref added, so this path is left
        // unchanged.
        return new AccessPath(source, ImmutableList.<ApStep>builder().addAll(steps).add(new Deref(valueType)).build(),
                valueType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessPath)) return false;
        AccessPath that = (AccessPath) o;
        // The type is left out on purpose, matching hashCode.
        return source.equals(that.source) && steps.equals(that.steps);
    }

    @Override
    public int hashCode() {
        return 31 * source.hashCode() + steps.hashCode();
    }

    @Override
    public String toString() {
        // The steps follow the source with no separator between them.
        return source + Joiner.on("").join(steps);
    }
}
