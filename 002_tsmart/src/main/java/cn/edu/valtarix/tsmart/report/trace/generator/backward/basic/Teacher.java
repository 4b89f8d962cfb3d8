/*
 * Contract for a question answerer: accepts says whether it handles a question, and kill and
 * answer examine a predecessor and successor state for that question.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.basic;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.cpa.arg.ARGState;

import com.google.common.base.Optional;

public interface Teacher {

	boolean accepts(Question question);

	boolean kill(AbstractState prev, AbstractState succ, Question question);

	Optional<Answer> answer(ARGState prev, ARGState succ, Question question);
}
