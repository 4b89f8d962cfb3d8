/*
 * Holds one analysis report as a Simple XML tree: a version attribute, a list of WeaknessInfo
 * records, and one Target, Execution and ResultSet element each. ReportUtil reads and writes it
 * through a Persister and builds merged reports with the four-argument constructor.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CodeAnalysisReport {

    @Attribute
    private String version = "17.06.20.0001";

    @ElementList
    private List<WeaknessInfo> weakness;

    @Element
    private Target target;

    @Element
    private Execution execution;

    @Element
    private ResultSet results;

    /**
     * Lets Persister create an instance before filling the fields from XML.
     */
    public CodeAnalysisReport() {
    }

    public CodeAnalysisReport(
            List<WeaknessInfo> weakness,
            Target target, Execution execution,
            ResultSet results) {
        this.weakness = weakness;
        this.target = target;
        this.execution = execution;
        this.results = results;
    }

    /** getters and setters */
    public List<WeaknessInfo> getWeakness() {
        return weakness;
    }

    public void setWeakness(List<WeaknessInfo> weakness) {
        this.weakness = weakness;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ResultSet getResults() {
        return results;
    }

    public void setResults(ResultSet results) {
        this.results = results;
    }
}
