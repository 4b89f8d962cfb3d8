/*
 * Lists nine kinds of spec instance, each with a short code and a one-line description. toString
 * and getName both return the code, so printing IRM gives "IRM". getNote returns the longer text,
 * such as "missing return value checking".
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl;

public enum ISpecInstanceType {
    IPC("IPC", "incorrect parameter checking"),
    IPR("IPR", "incorrect parameter relationship"),
    IRM("IRM", "missing return value checking"),
    IRC("IRC", "incorrect return value checking"),
    IRP("IRP", "incorrect return value propagation"),
    IRO("IRO", "incorrect return value output"),
    ICS("ICS", "incorrect call sequence"),
    ICC("ICC", "incorrect casual call"),
    ICR("ICR", "incorrect call redundant use");

    private String name;
    private String note;

    ISpecInstanceType(String name, String note) {
        this.name = name;
        this.note = note;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
