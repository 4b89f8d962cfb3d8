/*
 * Names a global object as the start of an access path, typed by that object's own type, with
 * equality and hashing by the object's identity so each global gives exactly one source.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalObject;

/**
 * A global variable or function.
 */
public class GlobalSource extends ApSource {
    public final GlobalObject site;

    public GlobalSource(GlobalObject site) {
        super(site.getType());
        this.site = site;
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.GLOBAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalSource && ((GlobalSource) o).site == site;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(site);
    }

    @Override
    public String toString() {
        return "@" + site.getName();
    }
}
