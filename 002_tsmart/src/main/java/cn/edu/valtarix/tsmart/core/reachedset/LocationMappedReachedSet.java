/*
 * Keeps three structures in step: reached maps each state to its precision in insertion order,
 * byLocation indexes the same states by CFA node, and waitlist holds the states still to expand.
 * add and remove update all three; states whose location cannot be extracted stay out of
 * byLocation.
 */
package cn.edu.valtarix.tsmart.core.reachedset;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.ReachedSet;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Reached states in insertion order with their precisions, grouped by location so a new state is
 * only compared with the states at its own node. The waitlist is a stack (depth first).
 */
public class LocationMappedReachedSet implements ReachedSet {

    private final LinkedHashMap<AbstractState, Precision> reached = Maps.newLinkedHashMap();
    private final SetMultimap<CFANode, AbstractState> byLocation = LinkedHashMultimap.create();
    private final Deque<AbstractState> waitlist = new ArrayDeque<>();
    @Override
    public void add(AbstractState state, Precision precision) {
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(precision);
        // put returns an old precision only for a state already present; then the precision is
        // replaced and the index left alone, yet the state still goes onto the waitlist below.
        if (reached.put(state, precision) == null) {
            CFANode node = AbstractStates.extractLocation(state);
            if (node != null) {
                byLocation.put(node, state);
            }
        }
        // Added at the tail and taken from the tail by popFromWaitlist, so the state added last is
        // expanded next.
        waitlist.add(state);
    }

    @Override
    public void remove(AbstractState state) {
        if (reached.remove(state) != null) {
            CFANode node = AbstractStates.extractLocation(state);
            if (node != null) {
                byLocation.remove(node, state);
            }
        }
        // Deque.remove drops only the first occurrence of the state.
        waitlist.remove(state);
    }

    @Override
    public void reAddToWaitlist(AbstractState state) {
        Preconditions.checkArgument(reached.containsKey(state), "State is not in the reached set");
        if (!waitlist.contains(state)) {
            waitlist.add(state);
        }
    }

    @Override
    public boolean hasWaitingState() {
        return !waitlist.isEmpty();
    }

    @Override
    public AbstractState popFromWaitlist() {
        // Throws NoSuchElementException on an empty waitlist; callers check hasWaitingState first.
        return waitlist.removeLast();
    }

    @Override
    public Precision getPrecision(AbstractState state) {
        return Preconditions.checkNotNull(reached.get(state), "State is not in the reached set");
    }

    @Override
    public Collection<AbstractState> getReached(AbstractState state) {
        CFANode node = AbstractStates.extractLocation(state);
        if (node == null) {
            // A state without a location is compared with every reached state.
            return Collections.unmodifiableSet(reached.keySet());
        }
        // A read-only view of the multimap's live set, so later adds and removes show through.
        return Collections.unmodifiableSet(byLocation.get(node));
    }

    @Override
    public AbstractState getFirstState() {
        // The earliest added state still present, or null when the set is empty.
        return Iterables.getFirst(reached.keySet(), null);
    }

    @Override
    public Collection<AbstractState> asCollection() {
        return Collections.unmodifiableSet(reached.keySet());
    }

    @Override
    public void clear() {
        reached.clear();
        byLocation.clear();
        waitlist.clear();
    }

    @Override
    public Iterator<AbstractState> iterator() {
        return Collections.unmodifiableSet(reached.keySet()).iterator();
    }
}
