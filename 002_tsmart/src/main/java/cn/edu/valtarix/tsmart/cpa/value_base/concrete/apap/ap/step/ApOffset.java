/*
 * Offsets inside an access-path step are either a concrete byte count (KnownOffset) or the shared
 * UnknownOffset value. The static comparator orders offsets, and merge adds two offsets together.
 * Shift.compare uses both to order shifts, and StepComparator uses Shift.compare.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import com.google.common.primitives.Longs;

import java.util.Comparator;

public abstract class ApOffset {
    /**
     * An unknown offset sorts before any other offset. Two known offsets compare by their numeric
     * value. Any other pair, including two unknowns, counts as equal.
     */
    private static final Comparator<ApOffset> COMPARATOR = new Comparator<ApOffset>() {
        @Override
        public int compare(ApOffset x, ApOffset y) {
            if (x instanceof UnknownOffset && !(y instanceof UnknownOffset)) {
                return -1;
            } else if (!(x instanceof UnknownOffset) && y instanceof UnknownOffset) {
                return 1;
            } else if (x instanceof KnownOffset && y instanceof KnownOffset) {
                return Longs.compare(((KnownOffset) x).getOffset(), ((KnownOffset) y).getOffset());
            } else {
                return 0;
            }
        }
    };

    public static Comparator<ApOffset> getComparator() {
        return COMPARATOR;
    }

    /**
     * Adding offsets stays concrete only when both sides are known, for example 8 and 4 give
     * KnownOffset 12. If either side is unknown, the whole result is unknown.
     */
    public static ApOffset merge(ApOffset os1, ApOffset os2) {
        if (os1 instanceof KnownOffset && os2 instanceof KnownOffset) {
            return new KnownOffset(((KnownOffset) os1).getOffset() + ((KnownOffset) os2).getOffset());
        } else {
            return UnknownOffset.getInstance();
        }
    }

    public static int compare(ApOffset os1, ApOffset os2) {
        return COMPARATOR.compare(os1, os2);
    }
}
