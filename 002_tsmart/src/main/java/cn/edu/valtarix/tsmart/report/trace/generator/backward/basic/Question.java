/*
 * Minimal question contract: a question exposes an integer id.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.basic;

public interface Question {
	int getId();
}
