/*
 * Holds the registered teachers, only a FlowTeacher added by the constructor, and combines them
 * per question for a predecessor and successor state. answer returns the first present answer from
 * an accepting teacher, in registration order. kill holds only if every teacher accepts and kills.
 * mayAnswer holds once some accepting teacher does not kill.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.basic;

import cn.edu.valtarix.tsmart.cpa.arg.ARGState;
import cn.edu.valtarix.tsmart.report.trace.generator.backward.qna.flow.FlowTeacher;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

public class TeacherManager {

	private static final TeacherManager INSTANCE = new TeacherManager();

	public static TeacherManager getInstance() {
		return INSTANCE;
	}

	private List<Teacher> teachers;

	public TeacherManager() {
		this.teachers = Lists.newArrayList();
		register();
	}

	private void register() {
		teachers.add(new FlowTeacher());
	}


	public Optional<Answer> answer(ARGState prev, ARGState succ, Question question) {
		for (Teacher teacher : teachers) {
			if (teacher.accepts(question)) {
				Optional<Answer> result = teacher.answer(prev, succ, question);
				if (result.isPresent()) {
					return result;
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * @return true if every teacher accepts and kills the question
	 */
	public boolean kill(ARGState prev, ARGState succ, Question question) {
		for (Teacher teacher : teachers) {
			// A single teacher that does not accept the question makes kill false, so kill is not
			// simply the negation of mayAnswer.
			if (!teacher.accepts(question) || !teacher.kill(prev, succ, question)) {
				return false;
			}
		}
		return true;
	}

	public boolean mayAnswer(ARGState prev, ARGState succ, Question question) {
		for (Teacher teacher : teachers) {
			// Teachers that do not accept are skipped, so a question that no teacher accepts
			// yields false.
			if (!teacher.accepts(question)) {
				continue;
			}
			if (!teacher.kill(prev, succ, question)) {
				return true;
			}
		}
		return false;
	}
}
