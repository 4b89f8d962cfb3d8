/*
 * Names the result of one instruction as the start of an access path, typed by that instruction's
 * type. Equality is by reference to the instruction and the hash by its identity, so each
 * instruction gives exactly one register source.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;

/**
 * The result of an instruction that is neither memory nor a known value, e.g. a call.
 */
public class RegisterSource extends ApSource {
    private final Instruction site;

    public RegisterSource(Instruction site) {
        super(site.getType());
        this.site = site;
    }

    public Instruction getSite() {
        return site;
    }

    @Override
    public ApSourceType getSourceType() {
        return ApSourceType.REGISTER;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegisterSource && ((RegisterSource) o).site == site;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(site);
    }

    @Override
    public String toString() {
        return "reg(%" + site.getName() + ")";
    }
}
