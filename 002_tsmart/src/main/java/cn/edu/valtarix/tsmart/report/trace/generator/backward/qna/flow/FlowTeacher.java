package cn.edu.valtarix.tsmart.report.trace.generator.backward.qna.flow;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.report.reasonable.reasons.BottomReason;
import cn.edu.valtarix.tsmart.report.trace.HintTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Answer;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Teacher;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Optional;

/**
 * Answers flow questions: each edge walked back gives one hint segment, and the question moves on
 * to the state before. At the root (no state before) the question ends.
 */
public class FlowTeacher implements Teacher {

	@Override
	public boolean accepts(Question question) {
		return question instanceof FlowQuestion;
	}

	@Override
	public boolean kill(AbstractState prev, AbstractState succ, Question question) {
		return prev == null;
	}

	@Override
	public Optional<Answer> answer(ARGState prev, ARGState succ, Question question) {
		FlowQuestion flow = (FlowQuestion) question;
		// A question asked for another state waits until the walk gets there.
		if (prev == null || flow.getState() != succ) {
			return Optional.absent();
		}
		CFANode from = AbstractStates.extractLocation(prev);
		CFANode to = AbstractStates.extractLocation(succ);
		Answer answer = new Answer(BottomReason.getInstance(), new FlowQuestion(prev, from));
		if (from != null && from.hasEdgeTo(to)) {
			CFAEdge edge = from.getEdgeTo(to);
			answer.withHint(new HintTrace.Segment(edge, edge.getDescription()));
		}
		return Optional.of(answer);
	}
}
