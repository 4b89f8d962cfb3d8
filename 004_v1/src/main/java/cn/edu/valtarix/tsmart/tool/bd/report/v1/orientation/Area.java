/*
 * Area marks a span of source by adding start and end Coordinates to the inherited file and
 * function, and the XML reader fills all of them. Cloning copies both coordinates, so a clone
 * shares no Coordinate object with its source. Equality and hashing use the same four fields, so
 * equal Areas hash alike and can be used as map or set keys.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation;

import java.util.Objects;

import org.simpleframework.xml.Element;

/**
 * A code span in one file and function, from startCoordinate to endCoordinate.
 */
public class Area extends AbstractOrientation implements Cloneable {
	@Element
	protected Coordinate startCoordinate;
	@Element
	protected Coordinate endCoordinate;
	
	/**
	 * The XML reader needs this constructor to create an instance before it fills in the fields.
	 */
	public Area() {}
	
	/**
	 * A null pFunction replaces the "" default with null.
	 */
	public Area(String pFile, String pFunction, Coordinate pStartCoordinate,
			Coordinate pEndCoordinate) {
		this.file = pFile;
		this.function = pFunction;
		this.startCoordinate = pStartCoordinate;
		this.endCoordinate = pEndCoordinate;
	}
	
	public Coordinate getStartCoordinate() {
		return startCoordinate;
	}
	
	public Coordinate getEndCoordinate() {
		return endCoordinate;
	}

	@Override
	public Area clone() {
		// Throws NullPointerException if either coordinate is unset, because each one is cloned.
		return new Area(file, function, startCoordinate.clone(), endCoordinate.clone());
	}
	
	/**
	 * Throws if either coordinate is null. Example output: a.c:main--(3,4)-(5,0).
	 */
	@Override
	public String toString() {
		return String.format("%s:%s--(%d,%d)-(%d,%d)", file, function, 
				startCoordinate.getLineNumber(), startCoordinate.getOffset(), 
				endCoordinate.getLineNumber(), endCoordinate.getOffset());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, just as Objects.equals in equals treats two nulls as equal.
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result
				+ ((function == null) ? 0 : function.hashCode());
		result = prime
				* result
				+ ((startCoordinate == null) ? 0 : startCoordinate.hashCode());
		result = prime * result
				+ ((endCoordinate == null) ? 0 : endCoordinate.hashCode());
		
		return result;
	}
	
	/**
	 * Compares the exact class, so an Area never equals an instance of a subclass.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Area that = (Area) obj;
		if (Objects.equals(this.file, that.file) 
				&& Objects.equals(this.function, that.function)
				&& Objects.equals(this.startCoordinate, that.startCoordinate)
				&& Objects.equals(this.endCoordinate, that.endCoordinate)) {
			return true;
		}
		return false;
	}
}
