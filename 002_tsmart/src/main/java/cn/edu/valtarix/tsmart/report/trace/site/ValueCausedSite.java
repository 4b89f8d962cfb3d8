/*
 * Reports a weakness traced back through values. Questions are collected through withQuestion.
 * When the trace is first requested, the site passes them, together with itself, to its trace
 * generator. Its signature is a default signature built from the site.
 */
package cn.edu.valtarix.tsmart.report.trace.site;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.TraceGenerator;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.signature.DefaultSignature;
import cn.edu.valtarix.tsmart.report.trace.signature.Signature;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class ValueCausedSite extends ArgSite {

	private final TraceGenerator tracer;
	private final List<Question> questions;

	public ValueCausedSite(Weakness weakness, String message, ARGState state, CFANode node, CFAEdge edge, TraceGenerator tracer) {
		super(weakness, message, state, node, edge);
		// Rejects a null generator, so the extra check in isReady always passes for sites built
		// here.
		this.tracer = Preconditions.checkNotNull(tracer);
		this.questions = Lists.newArrayList();
	}

	public ReportTrace computeTrace() {
		return tracer.analyze(questions, this);
	}

	/**
	 * Returns this so calls can be chained. Add questions before trace() first succeeds, because a
	 * non-null trace is kept and later questions are not seen.
	 */
	public ValueCausedSite withQuestion(Question question) {
		questions.add(question);
		return this;
	}


	@Override
	protected Signature createSignature() {
		return new DefaultSignature(this);
	}

	@Override
	public boolean isReady() {
		return super.isReady() && this.tracer != null;
	}

}
