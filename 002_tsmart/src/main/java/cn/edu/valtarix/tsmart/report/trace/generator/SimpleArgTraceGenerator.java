/*
 * Argument-graph trace generator whose run only returns what Trouble.notImplemented gives, cast to
 * a report trace; it performs no analysis of questions or site.
 */
package cn.edu.valtarix.tsmart.report.trace.generator;

import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.site.ArgSite;
import cn.edu.valtarix.tsmart.util.Trouble;

import java.util.Collection;

public class SimpleArgTraceGenerator extends ArgBasedTraceGenerator {

	@Override
	public ReportTrace run(Collection<Question> questions, ArgSite site) {

		return (ReportTrace) Trouble.notImplemented();
	}
}
