/*
 * A step that moves by an offset and covers a byte width within the current object. Its ordering
 * uses the offset first and then the width. Equality and hashing use only the offset, so two
 * shifts that differ only in width or type are equal but do not compare as 0.
 */
package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

import com.google.common.primitives.Longs;

public class Shift extends AbstractApStep implements Comparable<Shift> {
    private final ApOffset offset;
    private final long width;

    /**
     * The int offset is widened to the long that KnownOffset holds.
     */
    public static Shift withKnownOffset(int offset, Type type, long width) {
        return new Shift(new KnownOffset(offset), type, width);
    }

    public static Shift withUnknownOffset(Type type, long width) {
        return new Shift(UnknownOffset.getInstance(), type, width);
    }

    @Deprecated
    private Shift(ApOffset offset, long width, Type type) {
        super(type);
        this.offset = offset;
        this.width = type.sizeInBytes();
    }

    @Deprecated
    public Shift(ApOffset offset, Type type) {
        super(type);
        this.offset = offset;
        this.width = type.sizeInBytes();
    }

    public Shift(ApOffset offset, Type type, long width) {
        super(type);
        this.offset = offset;
        this.width = width;
    }

    /**
     * The width is taken from the size in bytes of a second type, not from the step's own type.
     */
    public Shift(ApOffset offset, Type type, Type widthType) {
        super(type);
        this.offset = offset;
        this.width = widthType.sizeInBytes();
    }

    public ApOffset getOffset() {
        return offset;
    }

    public long getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Shift shift = (Shift) o;

        if (!offset.equals(shift.offset)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return offset.hashCode();
    }

    @Override
    public int compareTo(Shift that) {
        return compare(this, that);
    }

    @Override
    public ApStep changeType(Type type) {
        // The offset and width are kept and only the type is replaced.
        return new Shift(offset, type, width);
    }

    @Override
    public String toString() {
        if (offset instanceof KnownOffset) {
            long os = ((KnownOffset) offset).getOffset();
            // Prints the inclusive byte range, for example offset 4 with width 4 gives "[4_7]".
            return "[" + os + "_" + (os + width - 1) + "]";
        } else {
            return "[??]";
        }
    }

    /**
     * Ties on offset are broken by width. Two unknown offsets therefore compare by width alone.
     */
    public static int compare(Shift x, Shift y) {
        int offsetComp = ApOffset.compare(x.offset, y.offset);
        return offsetComp == 0 ? Longs.compare(x.width, y.width) : offsetComp;
    }
}
