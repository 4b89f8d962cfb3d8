/*
 * Question carrying one LLVM value as its condition, exposed through getCond, with its id assigned
 * by the base question.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.qna.common;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.AbstractQuestion;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.basic.Question;

public class ConditionHoldQuestion extends AbstractQuestion implements Question {

	private final Value cond;


	public ConditionHoldQuestion(Value cond) {
		this.cond = cond;
	}

	public Value getCond() {
		return cond;
	}

}
