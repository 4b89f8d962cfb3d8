/*
 * Declares no members; ISpecSummaryProvider stores instances in a map keyed by name.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.summary;

public class ISpecArgCheckInfo {
	
}
