package cn.edu.valtarix.tsmart.core.summary;

/**
 * Names under which summary stores are registered in SummaryProvider.
 */
public enum SummaryName {
  /** What a function must or may dereference. */
  GATED_ACTION,
  /** The pointers a function creates and removes. */
  POINTER_AP
}
