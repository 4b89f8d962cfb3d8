/*
 * Names one argument of a function as the start of an access path, typed by the argument's type.
 * getSite and getArgument return the same argument; equality compares it by reference and the hash
 * uses its identity, so equal sources hash alike.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Argument;

/**
 * A parameter of the analysed function.
 */
public class ParameterSource extends ApSource {
    private final Argument site;

    public ParameterSource(Argument site) {
        super(site.getType());
        this.site = site;
    }

    public Argument getSite() {
        return site;
    }

    public Argument getArgument() {
        return site;
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.PARAMETER;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterSource && ((ParameterSource) o).site == site;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(site);
    }

    @Override
    public String toString() {
        return "param(%" + site.getName() + ")";
    }
}
