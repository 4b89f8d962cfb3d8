package cn.edu.valtarix.tsmart.util.c;

import cn.edu.valtarix.sse.common.util.Pair;

import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Map;

/**
 * Maps lines of an analysed (preprocessed) file back to the file and line they came from. Each
 * range of analysed lines has an origin file and a delta: origin line = analysed line + delta.
 */
public class CSourceOriginMapping {

	private final Map<String, RangeMap<Integer, Pair<String, Integer>>> mapping = Maps.newHashMap();

	/**
	 * Lines fromLine (inclusive) to toLine (exclusive) of analysisFile come from originFile, each
	 * delta lines away.
	 */
	public void mapInputLineRangeToDelta(String analysisFile, String originFile, int fromLine, int toLine,
			int delta) {
		if (fromLine >= toLine) {
			return;
		}
		mapping.computeIfAbsent(analysisFile, k -> TreeRangeMap.create())
				.put(Range.closedOpen(fromLine, toLine), Pair.of(originFile, delta));
	}

	/**
	 * A line outside every mapped range stands for itself.
	 */
	public CodePosition getOriginLineFromAnalysisCodeLine(String analysisFile, int line) {
		RangeMap<Integer, Pair<String, Integer>> ranges = mapping.get(analysisFile);
		Pair<String, Integer> range = ranges == null ? null : ranges.get(line);
		if (range == null) {
			return new CodePosition(analysisFile, line);
		}
		return new CodePosition(range.getFirst(), line + range.getSecond());
	}

	public static class CodePosition {
		private final String fileName;
		private final int lineNumber;

		public CodePosition(String fileName, int lineNumber) {
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}

		public String getFileName() {
			return fileName;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		@Override
		public String toString() {
			return fileName + ":" + lineNumber;
		}
	}
}
