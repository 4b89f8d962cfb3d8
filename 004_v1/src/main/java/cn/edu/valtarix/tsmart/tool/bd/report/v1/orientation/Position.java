/*
 * Marks one point in code: the file and function fields from the parent class plus a coordinate
 * element. Cloning copies the coordinate too, and equality and hashing compare all three values.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation;

import java.util.Objects;

import org.simpleframework.xml.Element;

/**
 * A single point in one file and function.
 */
public class Position extends AbstractOrientation implements Cloneable {
	@Element
	protected Coordinate coordinate;

	public Position() {}

	public Position(String pFile, String pFunction, Coordinate pCoordinate) {
		this.file = pFile;
		this.function = pFunction;
		this.coordinate = pCoordinate;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	@Override
	public Position clone() {
		// The coordinate is cloned rather than shared, so a null coordinate makes this throw.
		return new Position(file, function, coordinate.clone());
	}

	/**
	 * Example output: a.c:main--(3,4).
	 */
	@Override
	public String toString() {
		// Null fields print as the text null.
		return String.format("%s:%s--%s", file, function, coordinate);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal positions hash alike.
		return Objects.hash(file, function, coordinate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same class, so a subclass instance never equals a plain Position.
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		Position that = (Position) obj;
		return Objects.equals(this.file, that.file)
				&& Objects.equals(this.function, that.function)
				&& Objects.equals(this.coordinate, that.coordinate);
	}
}
