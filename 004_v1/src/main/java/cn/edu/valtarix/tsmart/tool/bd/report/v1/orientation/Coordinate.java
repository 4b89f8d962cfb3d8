/*
 * A line and offset pair, written as the XML attributes "line" and "offset". clone builds a fresh
 * instance from both ints instead of calling Object.clone, so it throws nothing. Two coordinates
 * are equal when both ints match, and toString prints them as "(line,offset)".
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

public class Coordinate implements Cloneable {
	@Attribute(name = "line")
	private int lineNumber;
	@Attribute(name = "offset")
	private int offset;

	public Coordinate() {
	}

	public Coordinate(int pLineNumber, int pOffset) {
		lineNumber = pLineNumber;
		offset = pOffset;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getOffset() {
		return offset;
	}

	@Override
	public Coordinate clone() {
		return new Coordinate(lineNumber, offset);
	}

	@Override
	public String toString() {
		return String.format("(%d,%d)", lineNumber, offset);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For (3,7): 31*1+3 = 34, then 34*31+7 = 1061; (0,31) and (1,0) both give 992, so distinct
		// coordinates can share a hash.
		result = prime * result + lineNumber;
		result = prime * result + offset;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Coordinate that = (Coordinate) obj;
		// Objects.equals boxes the ints, which is the same as comparing them with ==.
		if (Objects.equals(this.lineNumber, that.lineNumber) 
				&& Objects.equals(this.offset, that.offset)) {
			return true;
		}
		return false;
	}
}
