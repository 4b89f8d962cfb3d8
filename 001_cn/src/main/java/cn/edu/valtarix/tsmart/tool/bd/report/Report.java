/*
 * Root of the XML report: analysis descriptors, project path, running time, total line count and
 * the list of fault results. The full constructor stores the given lists as they are and numbers
 * each fault result by its index, changing the caller's FaultResult objects. A report read back
 * from XML goes through the no-arg constructor instead, so its ids come from the stored
 * attributes. toString, equals and hashCode all cover the same five fields.
 */
package cn.edu.valtarix.tsmart.tool.bd.report;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.WeaknessInfo;

import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Report {
	@ElementList
	private List<WeaknessInfo> weaknesses;
	@Element
	private String projectPath;
	@Element
	private long runningTime;
	@Element
	private int totalLines;
	@ElementList
	private List<FaultResult> faultResults;
	
	public Report() {}
	
	public Report(List<WeaknessInfo> pWeakness, String pProjectPath, long pRunningTime, 
			int pTotalLines, List<FaultResult> pFaultResults) {
		this.weaknesses = pWeakness;
		this.projectPath = pProjectPath;
		this.runningTime = pRunningTime;
		this.totalLines = pTotalLines;
		this.faultResults = pFaultResults;
		
		// number the results by their position in the list
		int resultsQuantity = this.faultResults.size();
		// pFaultResults must be non-null; with three results the ids become 0, 1 and 2, and a
		// result placed in two reports keeps the id from whichever was built last.
		for(int i = 0; i < resultsQuantity; i++) {
			this.faultResults.get(i).setId(i);
		}
	}
	
	public List<WeaknessInfo> getWeakness() {
		return weaknesses;
	}
	
	public String getProjectPath() {
		return projectPath;
	}
	
	public long getRunningTime() {
		return runningTime;
	}
	
	public int getTotalLines() {
		return totalLines;
	}
	
	public List<FaultResult> getFaultResults() {
		return faultResults;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Both lists must be non-null here, otherwise toString throws.
		sb.append("[weaknesses: " + weaknesses.toString() + "]");
		sb.append("[projectPath: " + projectPath + "]");
		sb.append("[runningTime: " + String.valueOf(runningTime) + "]");
		sb.append("[totalLine: " + String.valueOf(totalLines) + "]");
		sb.append("[faultResults: " + faultResults.toString() + "]");
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Report that = (Report) obj;
		if (Objects.equals(this.weaknesses, that.weaknesses) 
				&& Objects.equals(this.projectPath, that.projectPath)
				&& Objects.equals(this.runningTime, that.runningTime) 
				&& Objects.equals(this.totalLines, that.totalLines)
				&& Objects.equals(this.faultResults, that.faultResults)) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		result = prime * result + ((weaknesses == null) ? 0 : weaknesses.hashCode());
		result = prime * result + ((projectPath == null) ? 0 : projectPath.hashCode());
		// The cast keeps only the low 32 bits, so 4294967297L hashes like 1L; equal values still
		// get equal hashes, which keeps hashCode consistent with equals.
		result = prime * result + (int) this.runningTime;
		result = prime * result + this.totalLines;
		result = prime * result + ((faultResults == null) ? 0 : faultResults.hashCode());

		return result;
	}
}
