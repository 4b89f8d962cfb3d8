package cn.edu.valtarix.tsmart.core.defaults;

/**
 * Names the part of the state space an initial state belongs to. Only the default partition is
 * used.
 */
public final class StateSpacePartition {

    private static final StateSpacePartition DEFAULT = new StateSpacePartition("default");

    private final String name;

    private StateSpacePartition(String name) {
        this.name = name;
    }

    public static StateSpacePartition getDefaultPartition() {
        return DEFAULT;
    }

    @Override
    public String toString() {
        return name;
    }
}
