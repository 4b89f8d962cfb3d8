package cn.edu.valtarix.tsmart.cpa.imchecker.path;

/**
 * Identifying the type of the ISpec path action.
 *
 */
public enum ISpecPathActionType {
	/**
	 * toString yields the same text as each constant's name.
	 */
	CALL("CALL"), ASSUME("ASSUME"), RETURN("RETURN");

    private String str;

    ISpecPathActionType(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }
}
