/*
 * Common type for parsed spec elements, which report their kind through getElementType.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl;

public interface ISpecElement {
    ISpecElementType getElementType();
}
