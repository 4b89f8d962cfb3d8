/*
 * Names the memory one allocating call returns, typed by the call's result type; two heap sources
 * are equal only when they hold the very same call instruction, and the hash uses its identity, so
 * each call site is one heap source.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;

/**
 * Memory returned by an allocating call.
 */
public class HeapSource extends ApSource {
    private final CallInst site;

    public HeapSource(CallInst site) {
        super(site.getType());
        this.site = site;
    }

    public CallInst getSite() {
        return site;
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.HEAP;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeapSource && ((HeapSource) o).site == site;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(site);
    }

    @Override
    public String toString() {
        return "heap(%" + site.getName() + ")";
    }
}
