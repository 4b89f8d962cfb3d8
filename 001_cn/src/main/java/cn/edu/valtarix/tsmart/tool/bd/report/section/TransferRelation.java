package cn.edu.valtarix.tsmart.tool.bd.report.section;

import java.util.Objects;

/**
 * A witness entry read from and written as a "transfer" element.
 */
public class TransferRelation extends AbstractSection {

	public TransferRelation() {}

	@Override
	public String toString() {
		return "TRANSFERELATION::[" + orientation + ", " + supplementation + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		TransferRelation that = (TransferRelation) obj;
		return Objects.equals(this.orientation, that.orientation)
				&& Objects.equals(this.supplementation, that.supplementation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orientation, supplementation);
	}
}
