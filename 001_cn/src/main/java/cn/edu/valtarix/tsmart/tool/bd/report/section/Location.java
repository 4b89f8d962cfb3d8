package cn.edu.valtarix.tsmart.tool.bd.report.section;

import java.util.Objects;

/**
 * A witness entry read from and written as a "location" element.
 */
public class Location extends AbstractSection {

	public Location() {}

	@Override
	public String toString() {
		return "LOCATION::[" + orientation + ", " + supplementation + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		Location that = (Location) obj;
		return Objects.equals(this.orientation, that.orientation)
				&& Objects.equals(this.supplementation, that.supplementation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orientation, supplementation);
	}
}
