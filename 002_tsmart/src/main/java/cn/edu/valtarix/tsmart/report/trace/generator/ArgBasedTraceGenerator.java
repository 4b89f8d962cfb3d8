/*
 * Narrows the generic trace generator to argument-graph sites: analyze hands an ArgSite to the
 * subclass's run and rejects any other site with an IllegalArgumentException that names the site.
 */
package cn.edu.valtarix.tsmart.report.trace.generator;

import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.site.ArgSite;
import cn.edu.valtarix.tsmart.report.trace.site.TargetSite;

import java.util.Collection;

public abstract class ArgBasedTraceGenerator extends TraceGenerator {

	public abstract ReportTrace run(Collection<Question> questions, ArgSite site);

	@Override
	public ReportTrace analyze(Collection<Question> questions, TargetSite site) {
		if (site instanceof ArgSite) {
			return run(questions, (ArgSite)site);
		} else {
			throw new IllegalArgumentException(
				"site is not " + ArgSite.class.getSimpleName() + ": " + site);
		}
	}
}
