package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * The precision under which successors of a state are computed.
 */
public interface Precision {
}
