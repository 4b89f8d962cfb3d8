/*
 * Builds a report trace by walking the argument graph backward from the site's state, one parent
 * per step, while questions remain queued. Each step picks the parent that the most queued
 * questions may be answered across, asks the shared TeacherManager, records answers and hint
 * segments, and queues follow-up questions. Questions a teacher may answer but did not are retried
 * at the next step. Hints are gathered newest-first and reversed at the end, so the trace runs
 * toward the site.
 */
package cn.edu.valtarix.tsmart.report.trace.generator;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.cpa.arg.ARGUtils;
import cn.edu.valtarix.tsmart.report.reasonable.Reason;
import cn.edu.valtarix.tsmart.report.reasonable.reasons.BottomReason;
import cn.edu.valtarix.tsmart.report.trace.HintTrace;
import cn.edu.valtarix.tsmart.report.trace.ReportTrace;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Answer;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.TeacherManager;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.qna.flow.FlowQuestion;
import cn.edu.valtarix.tsmart.report.trace.site.ArgSite;
import cn.edu.valtarix.tsmart.util.helper.AbstractStates;

import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

public class BackwardTraceGenerator extends ArgBasedTraceGenerator {

	/**
	 * Pairs a graph state with a question; ordering compares state id first and then question id,
	 * and equality uses both fields.
	 */
	private static class ReachedEntry implements Comparable<ReachedEntry> {

		private final ARGState arg;
		private final Question question;

		private ReachedEntry(ARGState arg, Question question) {
			this.arg = arg;
			this.question = question;
		}

		@Override
		public int compareTo(ReachedEntry that) {
			return ComparisonChain.start()
				.compare(this.arg.getStateId(), that.arg.getStateId())
				.compare(this.question.getId(), that.question.getId())
				.result();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ReachedEntry that = (ReachedEntry) o;

			if (!arg.equals(that.arg)) return false;
			return question.equals(that.question);
		}

		@Override
		public int hashCode() {
			int result = arg.hashCode();
			result = 31 * result + question.hashCode();
			return result;
		}
	}

	@Override
	public ReportTrace run(Collection<Question> initQuestions, ArgSite site) {
		List<CFANode> visitedNodes = Lists.newArrayList();
		List<HintTrace.Segment> segments = Lists.newArrayList();
		ARGState arg = site.getState();
		Queue<Question> toBeAnswered = Queues.newArrayDeque();
		// The flow question for the site's own state and location is queued ahead of the caller's
		// questions, so the FIFO deque handles it first.
		toBeAnswered.add(new FlowQuestion(arg, AbstractStates.extractLocation(arg)));
		toBeAnswered.addAll(initQuestions);
		Map<Question, Answer> answers = Maps.newHashMap();
		Set<ReachedEntry> visited = Sets.newHashSet();
		Comparator<ARGState> comparator = Ordering.natural().reverse();

		while (!toBeAnswered.isEmpty()) {
			// A null state means the previous step found no parent, so the walk ends even if
			// questions are still queued.
			if (arg == null) {
				break;
			} else {
				visitedNodes.add(AbstractStates.extractLocation(arg));
			}
			List<ARGState> predecessors = Lists.newArrayList(arg.getParents());
			// Sorting fixes tie-breaking, because mostCapable keeps the first parent with the
			// highest count.
			Collections.sort(predecessors);
			ARGState pred = mostCapable(arg, predecessors, toBeAnswered);
			List<Question> remains = Lists.newArrayList();
			while (!toBeAnswered.isEmpty()) {
				Question question = toBeAnswered.remove();
				// A question no accepting teacher may answer across this edge gets the trivial
				// answer and leaves the queue for good.
				if (TeacherManager.getInstance().mayAnswer(pred, arg, question)) {
					Optional<Answer> optAnswer = TeacherManager.getInstance()
						.answer(pred, arg, question);
					if (optAnswer.isPresent()) {
						Answer answer = optAnswer.get();
						answers.put(question, answer);
						segments.addAll(answer.getHints());
						// Follow-ups go straight back into the queue being drained, so they are
						// tried against this same edge in this step.
						toBeAnswered.addAll(answer.getFurtherQuestions());
					} else {
						// Unanswered questions are held aside rather than re-queued here;
						// re-queueing them now would keep the inner loop from ever draining the
						// queue.
						remains.add(question);
					}
				} else {
					answers.put(question, Answer.trivialAnswer());
				}
			}
			toBeAnswered.addAll(remains);
			arg = pred;
		}
		// When the queue emptied before the walk ran off the graph, the locations of one path
		// leading to the last state are added.
		if (arg != null) {
			List<CFANode> leading = ARGUtils.getOnePathTo(arg).asStatesList().stream()
				.map(AbstractStates::extractLocation)
				.collect(Collectors.toList());
			visitedNodes.addAll(leading);
		}

		HintTrace trace = new HintTrace(Lists.reverse(segments));
		Reason reason = buildReason(answers, initQuestions);
		return new ReportTrace(site.getWeakness(), site, trace, reason);
	}

	private Reason buildReason(Map<Question, Answer> answers, Collection<Question> initQuestions) {
		return BottomReason.getInstance();
	}

	/**
	 * Counts, for each parent, how many questions may be answered across the edge into succ, and
	 * returns the first parent with the largest count. The start value of -1 means a parent with
	 * zero answerable questions still wins, so the result is null only for an empty list. Example:
	 * counts 1, 3, 3 pick the second parent.
	 */
	private ARGState mostCapable(ARGState succ, List<ARGState> predecessors,
		Collection<Question> questions) {
		int maxCapable = -1;
		ARGState ret = null;
		for (ARGState pred : predecessors) {
			int capable = 0;
			for (Question question : questions) {
				if (TeacherManager.getInstance().mayAnswer(pred, succ, question)) {
					capable += 1;
				}
			}
			if (capable > maxCapable) {
				maxCapable = capable;
				ret = pred;
			}
		}
		return ret;
	}
}
