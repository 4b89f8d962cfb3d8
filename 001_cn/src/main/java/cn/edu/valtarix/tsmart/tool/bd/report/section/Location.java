package cn.edu.valtarix.tsmart.tool.bd.report.section;

/**
 * A witness entry read from and written as a "location" element.
 */
public class Location extends AbstractSection {

	public Location() {}

	@Override
	public String toString() {
		return "LOCATION::[" + orientation + ", " + supplementation + "]";
	}
}
