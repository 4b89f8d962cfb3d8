/*
 * Gives a total order over Deref and Shift steps, with every Deref placed before every Shift.
 * Steps of the same kind are ordered by that class's own compare method. A single shared instance
 * is handed out by getInstance.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import java.util.Comparator;

public class StepComparator implements Comparator<ApStep> {
    private static final StepComparator INSTANCE = new StepComparator();

    public static StepComparator getInstance() {
        return INSTANCE;
    }

    private StepComparator() {
    }

    @Override
    public int compare(ApStep x, ApStep y) {
        if (x instanceof Deref && y instanceof Deref) {
            return Deref.compare((Deref) x, (Deref) y);
        } else if (x instanceof Shift && y instanceof Shift) {
            return Shift.compare((Shift) x, (Shift) y);
        } else if (x instanceof Deref && y instanceof Shift) {
            return -1;
        } else if (x instanceof Shift && y instanceof Deref) {
            return 1;
        } else {
            // Any step that is neither Deref nor Shift, including null, makes the comparison fail
            // instead of returning an order.
            throw new RuntimeException("unsupported comparison of access step: " + x + " with " + y);
        }
    }
}
