/*
 * The selectable static entry strategies, each mapped to an implementation by the factory.
 */
package cn.edu.valtarix.tsmart.core.phase.entry;

public enum StaticEntryStrategyType {
  MAIN,
  FUNCTION,
  FIXED,
  AUTO
}
