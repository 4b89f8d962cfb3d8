/*
 * Result of answering a question: a reason, hint segments for the trace, and further questions to
 * pursue. The public constructors start a mutable empty hint list that withHint and withHints
 * extend in place. The shared TRIVIAL answer has a bottom reason and immutable empty hints and
 * follow-ups.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.basic;

import cn.edu.valtarix.tsmart.report.reasonable.Reason;
import cn.edu.valtarix.tsmart.report.reasonable.reasons.BottomReason;
import cn.edu.valtarix.tsmart.report.trace.HintTrace;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Answer {

	private final Reason reason;
	private final List<HintTrace.Segment> hints;
	private final Collection<Question> furtherQuestions;

	/**
	 * Adds to this same object and returns it; on TRIVIAL the list is Collections.emptyList, so
	 * adding throws UnsupportedOperationException.
	 */
	public Answer withHint(HintTrace.Segment seg) {
		this.hints.add(seg);
		return this;
	}

	public Answer withHints(Collection<HintTrace.Segment> segs) {
		this.hints.addAll(segs);
		return this;
	}

	private Answer() {
		reason = BottomReason.getInstance();
		hints = Collections.emptyList();
		furtherQuestions = Collections.emptySet();
	}

	public Answer(Reason reason, Collection<Question> furtherQuestions) {
		this.reason = reason;
		this.hints = Lists.newArrayList();
		// Keeps the caller's collection as given, so later changes to it show through
		// getFurtherQuestions.
		this.furtherQuestions = furtherQuestions;
	}

	public Answer(Reason reason, Question... furtherQuestions) {
		this.reason = reason;
		this.hints = Lists.newArrayList();
		// The varargs array is copied into a new mutable list.
		this.furtherQuestions = Lists.newArrayList(furtherQuestions);
	}

	public Reason getReason() {
		return reason;
	}

	public Collection<Question> getFurtherQuestions() {
		return furtherQuestions;
	}

	public static final Answer TRIVIAL = new Answer();

	public static Answer trivialAnswer() {
		return TRIVIAL;
	}

	public List<HintTrace.Segment> getHints() {
		return this.hints;
	}
}
