package cn.edu.valtarix.tsmart.report.trace.generator.backward.qna.flow;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.AbstractQuestion;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;

/**
 * How control reached the given ARG state (at the given node). Answered on the edge entering that
 * state, with a further question for the state before it.
 */
public class FlowQuestion extends AbstractQuestion implements Question {

	private final ARGState state;
	private final CFANode node;

	public FlowQuestion(ARGState state, CFANode node) {
		this.state = state;
		this.node = node;
	}

	public ARGState getState() {
		return state;
	}

	public CFANode getNode() {
		return node;
	}
}
