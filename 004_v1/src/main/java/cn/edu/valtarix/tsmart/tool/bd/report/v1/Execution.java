/*
 * Records when a run happened and how long it took, as two required XML elements; ReportUtil keeps
 * the smallest timestamp and sums consumedTime when merging.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import org.simpleframework.xml.Element;

public class Execution {

    @Element
    private long timestamp;

    @Element
    private int consumedTime;

    /**
     * Used by Persister to create an instance before setting both fields from XML.
     */
    public Execution() {

    }

    public Execution(long timestamp, int consumedTime) {
        this.timestamp = timestamp;
        this.consumedTime = consumedTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getConsumedTime() {
        return consumedTime;
    }

    public void setConsumedTime(int consumedTime) {
        this.consumedTime = consumedTime;
    }
}
