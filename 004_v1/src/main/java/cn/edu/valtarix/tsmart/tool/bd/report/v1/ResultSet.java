/*
 * Wraps the ordered list of result entries, written inline under a results element and allowed to
 * be absent from the XML.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "results")
public class ResultSet implements Cloneable{

    @ElementList(inline = true, required = false)
    private List<ResultEntry> entries = new ArrayList<>();

    public List<ResultEntry> getFaultResult() {
        return entries;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addFaultResult(ResultEntry fr) {
        entries.add(fr);
    }
}
