package cn.edu.valtarix.tsmart.report.trace.signature;

/**
 * What makes two report sites the same finding: sites with equal signatures are reported once.
 */
public interface Signature {
}
