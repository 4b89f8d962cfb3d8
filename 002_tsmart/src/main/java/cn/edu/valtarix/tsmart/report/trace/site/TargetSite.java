/*
 * Describes a place in the control-flow graph where a weakness was reported, with an optional
 * message. Node and edge come either from the constructor, which checks them for null, or later
 * through provide. isReady reports whether both are set. Subclass hooks build the trace and the
 * signature the first time each is requested, and the result is then kept.
 */
package cn.edu.valtarix.tsmart.report.trace.site;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.signature.Signature;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

import com.google.common.base.Preconditions;

public abstract class TargetSite {

	protected final Weakness weakness;
	protected final String message;
	protected CFANode node;
	protected CFAEdge edge;
	protected ReportTrace computedTrace = null;
	protected Signature signature = null;

	public TargetSite(Weakness weakness, String message, CFANode node, CFAEdge edge) {
		Preconditions.checkNotNull(weakness);
		Preconditions.checkNotNull(node);
		Preconditions.checkNotNull(edge);
		this.weakness = weakness;
		this.message = message;
		this.node = node;
		this.edge = edge;
	}

	public TargetSite(Weakness weakness, String message) {
		Preconditions.checkNotNull(weakness);
		this.weakness = weakness;
		this.message = message;
		this.node = null;
		this.edge = null;
	}

	protected abstract ReportTrace computeTrace();

	/**
	 * Computes once and keeps the result, but a null result is not kept, so computeTrace runs
	 * again on the next call.
	 */
	public ReportTrace trace() {
		if (computedTrace == null) {
			computedTrace = computeTrace();
		}
		return computedTrace;
	}

	public CFANode getNode() {
		return node;
	}

	public CFAEdge getEdge() {
		return edge;
	}

	public Weakness getWeakness() {
		return weakness;
	}

	public String getMessage() {
		return message;
	}

	public Signature getSignature() {
		if (signature == null) {
			signature = createSignature();
		}
		return signature;
	}

	protected abstract Signature createSignature();

	/**
	 * Has no null checks, unlike the four-argument constructor; passing null leaves isReady false.
	 */
	public void provide(CFANode node, CFAEdge edge) {
		this.node = node;
		this.edge = edge;
	}

	public boolean isReady() {
		return node != null && edge != null;
	}
}
