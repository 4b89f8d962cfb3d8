/*
 * Describes a witness step that spans an Area, with optional code text and a hint; written as a
 * transfer element and compared by all three fields.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.v1.section;

import cn.edu.valtarix.tsmart.tool.bd.report.v1.orientation.Area;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "transfer")
public class Transfer extends AbstractSection {

    @Element
    private Area area;

    /**
     * Optional, so reading succeeds when the element is absent and the field stays null.
     */
    @Element(required = false)
    private String code;

    public Transfer() {
    }

    /**
     * Argument order is area, code, hint, unlike Location's position then hint.
     */
    public Transfer(Area area, String code, String hint) {
        this.area = area;
        this.hint = hint;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    @Override
    public String getHint() {
        return this.hint;
    }

    @Override
    public Object getOrientation() {
        return this.area;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Area must be non-null; the code part appears only when code is set, so code "x = y" with
        // hint h gives TRANSFERELATION::[area: …, code: x = y, hint: h].
        sb.append("TRANSFERELATION::[");
        sb.append("area: " + area.toString());
        if (code != null) {
            sb.append(", code: " + code);
        }
        sb.append(", hint: ");
        sb.append(hint);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public AbstractSection clone() {
        // The area is cloned and the strings are shared; the declared return type is
        // AbstractSection, so callers need a cast to reach Transfer methods.
        return new Transfer(this.area.clone(),
                this.code,
                this.hint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        Transfer that = (Transfer) o;
        return Objects.equals(area, that.area) &&
                Objects.equals(code, that.code) &&
                Objects.equals(hint, that.hint);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; with all three fields null it gives 31 * (31 * (31 * 1 + 0) + 0)
        // + 0 = 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((area == null) ? 0 : area.hashCode());
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((hint == null) ? 0 : hint.hashCode());
        return result;
    }
}
