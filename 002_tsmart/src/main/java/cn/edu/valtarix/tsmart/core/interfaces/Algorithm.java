package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * Explores the waiting states of a reached set. (Smallest version for the start job; the engine
 * gives the full one.)
 */
public interface Algorithm {
}
