package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * A state made of other states, so helpers can search a state tree.
 */
public interface AbstractWrapperState {

    Iterable<AbstractState> getWrappedStates();
}
