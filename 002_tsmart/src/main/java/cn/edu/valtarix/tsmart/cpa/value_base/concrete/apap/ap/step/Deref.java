/*
 * A dereference step whose type is the type of the value that is loaded. Equality, hashing and
 * ordering ignore that type, so all Deref instances count as interchangeable.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

public class Deref extends AbstractApStep {

    public Deref(Type deType) {
        super(deType);
    }

    @Override
    public String toString() {
        return "(*)";
    }

    @Override
    public ApStep changeType(Type type) {
        return new Deref(type);
    }

    @Override
    public int hashCode() {
        // The hash is a constant so that it agrees with equals, under which every Deref is equal
        // to every other.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Deref;
    }

    public static int compare(Deref x, Deref y) {
        return 0;
    }
}
