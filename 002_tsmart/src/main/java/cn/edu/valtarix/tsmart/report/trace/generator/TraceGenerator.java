/*
 * Base type for trace generators, whose analyze turns a collection of questions about a target
 * site into a report trace.
 */
package cn.edu.valtarix.tsmart.report.trace.generator;

import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.site.TargetSite;

import java.util.Collection;

public abstract class TraceGenerator {

	public abstract ReportTrace analyze(Collection<Question> questions, TargetSite site);
}
