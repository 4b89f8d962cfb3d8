package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * What a phase hands to the phase manager after it succeeded; the manager keeps it by phase class
 * and identifier.
 */
public interface CPAPhaseResult {
}
