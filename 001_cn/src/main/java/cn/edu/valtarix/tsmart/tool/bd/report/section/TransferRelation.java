package cn.edu.valtarix.tsmart.tool.bd.report.section;

/**
 * A witness entry read from and written as a "transfer" element.
 */
public class TransferRelation extends AbstractSection {

	public TransferRelation() {}

	@Override
	public String toString() {
		return "TRANSFERELATION::[" + orientation + ", " + supplementation + "]";
	}
}
