package cn.edu.valtarix.tsmart.core.algorithm;

/**
 * Whether a run's result is sound and precise. Statuses of several runs are combined with update,
 * which keeps a property only when both have it.
 */
public final class AlgorithmStatus {

    public static final AlgorithmStatus SOUND_AND_PRECISE = new AlgorithmStatus(true, true);

    private final boolean sound;
    private final boolean precise;

    private AlgorithmStatus(boolean sound, boolean precise) {
        this.sound = sound;
        this.precise = precise;
    }

    public AlgorithmStatus update(AlgorithmStatus other) {
        return new AlgorithmStatus(sound && other.sound, precise && other.precise);
    }

    public AlgorithmStatus withPrecise(boolean pPrecise) {
        return new AlgorithmStatus(sound, pPrecise);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlgorithmStatus
                && ((AlgorithmStatus) o).sound == sound
                && ((AlgorithmStatus) o).precise == precise;
    }

    @Override
    public int hashCode() {
        return (sound ? 2 : 0) + (precise ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AlgorithmStatus [sound=" + sound + ", precise=" + precise + "]";
    }
}
