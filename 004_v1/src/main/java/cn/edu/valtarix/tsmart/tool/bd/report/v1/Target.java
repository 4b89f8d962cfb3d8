/*
 * Holds the target of a report as two strings that the Simple XML framework maps to elements.
 * Value equality over both strings lets merging compare targets.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1;

import java.util.Objects;

import org.simpleframework.xml.Element;

/**
 * What was analysed: the project path and its input files. Reports merge only when their targets
 * are equal.
 */
public class Target implements Cloneable {

    @Element
    private String projectPath;

    /**
     * Optional in XML, so it may be null; equals and hashCode handle that through Objects.
     */
    @Element(required = false)
    private String inputs;

    /**
     * Used when reading XML, which fills the fields afterwards.
     */
    public Target() {
    }

    public Target(String projectPath, String inputs) {
        this.projectPath = projectPath;
        this.inputs = inputs;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getInputs() {
        return inputs;
    }

    @Override
    public Target clone() {
        return new Target(projectPath, inputs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a subclass instance never equals a Target.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Target that = (Target) o;
        return Objects.equals(projectPath, that.projectPath) && Objects.equals(inputs, that.inputs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectPath, inputs);
    }
}
