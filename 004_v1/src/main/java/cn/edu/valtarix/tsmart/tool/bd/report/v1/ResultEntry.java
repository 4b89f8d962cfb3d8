/*
 * Describes one finding in a report: attributes for its name, category, description, severity and
 * confidence, a list of CWE ids, and an ordered witness trail of Location and Transfer sections.
 * Entries are collected in a ResultSet and deep-copied through clone when ReportUtil merges
 * reports.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.AbstractSection;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Location;
import cn.edu.valtarix.tsmart.tool.bd.report.v1.section.Transfer;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "result")
public class ResultEntry implements Cloneable {


    @Attribute
    private String weakness;

    /**
     * Written as a wrapping element rather than inline; both argument constructors give it a fresh
     * mutable list so withCweId can append.
     */
    @ElementList
    private List<Integer> cweIds;

    @Attribute
    private String category;

    @Attribute
    private String desc;

    @Attribute
    private String severity;

    @Attribute
    private String confidence;

    /**
     * Each section is written inline under the element name of its concrete class, and on reading
     * that name selects Location or Transfer, so a new section type needs its own entry here.
     */
    @ElementListUnion({
            @ElementList(entry = "location", inline = true, type = Location.class),
            @ElementList(entry = "transfer", inline = true, type = Transfer.class)
    })
    private List<AbstractSection> witness;

    public ResultEntry() {
    }

    /**
     * Starts with an empty id list; for example, calling withCweId(1) and then withCweId(2) on a
     * new entry leaves [1, 2].
     */
    public ResultEntry(String weakness, String category, String desc, String severity, String confidence,
                       List<AbstractSection> witness) {
        this.weakness = weakness;
        this.cweIds = Lists.newArrayList();
        this.category = category;
        this.desc = desc;
        this.severity = severity;
        this.confidence = confidence;
        this.witness = witness;
    }

    public ResultEntry(String weakness, List<Integer> cweIds, String category, String desc, String severity, String confidence, List<AbstractSection> witness) {

        this.weakness = weakness;
        // Copies the given ids, so later changes to the caller's list and to this entry's list do
        // not affect each other.
        this.cweIds = Lists.newArrayList(cweIds);
        this.category = category;
        this.desc = desc;
        this.severity = severity;
        this.confidence = confidence;
        this.witness = witness;
    }

    /**
     * Changes and returns this same entry for chaining; duplicate ids are kept.
     */
    public ResultEntry withCweId(Integer cweId){
        this.cweIds.add(cweId);
        return this;
    }

    public List<AbstractSection> getWitness() {
        return witness;
    }

    public void setWitness(List<AbstractSection> witness) {
        this.witness = witness;
    }


    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getConfidence() {
        return confidence;
    }

    public String getWeakness() {
        return weakness;
    }

    public String getCategory() {
        return category;
    }

    public String getDesc() {
        return desc;
    }

    public String getSeverity() {
        return severity;
    }

    public void setWeakness(String weakness) {
        this.weakness = weakness;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    @Override
    public ResultEntry clone() {
        // The constructor copies the id list and every witness section is cloned, so the copy
        // shares only immutable strings with this entry; witness must not be null.
        return new ResultEntry(this.weakness,
                this.cweIds,
                this.category,
                this.desc,
                this.severity,
                this.confidence,
                this.witness.stream().map(x->x.clone()).collect(Collectors.toList())
        );
    }
}
