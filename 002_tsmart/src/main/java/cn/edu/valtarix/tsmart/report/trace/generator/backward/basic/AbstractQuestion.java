/*
 * Base question that takes, at construction, a fresh id from one static generator shared by every
 * instance of this class and its subclasses.
 */
package cn.edu.valtarix.tsmart.report.trace.generator.backward.basic;

import cn.edu.valtarix.sse.common.UniqueIdGenerator;

public class AbstractQuestion implements Question {

	private static UniqueIdGenerator idGenerator = new UniqueIdGenerator();
	private int id = idGenerator.getFreshId();
	private TeacherManager manager;

	@Override
	public int getId() {
		return id;
	}
}
