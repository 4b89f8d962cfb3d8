package cn.edu.valtarix.tsmart.report.trace;

import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The hints of a report, from the program start to the site: one segment per edge taken.
 */
public class HintTrace {

	/**
	 * One edge of the trace with the hint shown for it.
	 */
	public static class Segment {
		private final CFAEdge edge;
		private final String hint;

		public Segment(CFAEdge edge, String hint) {
			this.edge = edge;
			this.hint = hint;
		}

		public CFAEdge getEdge() {
			return edge;
		}

		public String getHint() {
			return hint;
		}
	}

	private final List<Segment> segments;

	public HintTrace(List<Segment> segments) {
		this.segments = ImmutableList.copyOf(segments);
	}

	public List<Segment> getSegments() {
		return segments;
	}
}
