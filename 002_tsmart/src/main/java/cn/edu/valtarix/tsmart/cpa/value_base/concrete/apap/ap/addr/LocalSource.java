/*
 * Names the stack slot one alloca makes, typed by the alloca instruction's type; it is equal only
 * to a local source holding that same alloca object, and it is hashed by the object's identity so
 * equal sources hash alike.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;

/**
 * A stack slot made by an alloca.
 */
public class LocalSource extends ApSource {
    private final AllocaInst site;

    public LocalSource(AllocaInst site) {
        super(site.getType());
        this.site = site;
    }

    public AllocaInst getSite() {
        return site;
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.LOCAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalSource && ((LocalSource) o).site == site;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(site);
    }

    @Override
    public String toString() {
        return "local(%" + site.getName() + ")";
    }
}
