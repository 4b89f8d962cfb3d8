/*
 * Adds to a target site the analysis state where the weakness was found; the site reports ready
 * only once node, edge and state are all non-null.
 */
package cn.edu.valtarix.tsmart.report.trace.site;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.report.weakness.Weakness;

public abstract class ArgSite extends
		TargetSite {

	protected ARGState state;

	public ArgSite(Weakness weakness, String message, ARGState state, CFANode node, CFAEdge edge) {
		super(weakness, message, node, edge);
		this.state = state;
	}

	/**
	 * Leaves node, edge and state unset, so the site stays not ready until provide supplies all
	 * three.
	 */
	public ArgSite(Weakness weakness, String message) {
		super(weakness, message);
		this.state = state;
	}

	public void provide(ARGState state, CFANode node, CFAEdge edge) {
		provide(node, edge);
		this.state = state;
	}

	public ARGState getState() {
		return state;
	}

	@Override
	public boolean isReady() {
		return super.isReady() && state != null;
	}
}
