package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * The reached states and the waitlist. (Smallest version for the start job; the engine gives the
 * full one.)
 */
public interface ReachedSet {
}
