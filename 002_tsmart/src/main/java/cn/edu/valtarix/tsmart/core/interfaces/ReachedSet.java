package cn.edu.valtarix.tsmart.core.interfaces;

import java.util.Collection;

/**
 * The reached states with their precisions, and the waitlist of states still to expand. Iteration
 * follows insertion order.
 */
public interface ReachedSet extends Iterable<AbstractState> {

    /**
     * Adds a state to the reached set and to the waitlist.
     */
    void add(AbstractState state, Precision precision);

    void remove(AbstractState state);

    void reAddToWaitlist(AbstractState state);

    boolean hasWaitingState();

    AbstractState popFromWaitlist();

    Precision getPrecision(AbstractState state);

    /**
     * The reached states a new state has to be compared with (those at the same location).
     */
    Collection<AbstractState> getReached(AbstractState state);

    AbstractState getFirstState();

    Collection<AbstractState> asCollection();

    void clear();
}
