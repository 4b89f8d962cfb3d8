/*
 * Common type for extra section details, each giving a text description.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.supplementation;

public interface ISupplementation {
	public String getDescription();
}
