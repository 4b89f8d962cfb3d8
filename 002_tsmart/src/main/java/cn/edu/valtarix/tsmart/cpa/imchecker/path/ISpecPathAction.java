package cn.edu.valtarix.tsmart.cpa.imchecker.path;

/**
 * infer is directional and returns false when the other action is of a different class.
 */
public interface ISpecPathAction {
	/**
	 * Get the type of this path action.
	 * @return the ISpec path action type
	 */
	ISpecPathActionType getPathActionType();

	/**
     * ISpec path action has an index.
     *
     * @return the index of this path action
     */
	long getIndex();

	/**
	 * If this ISpec's path action can infer another ISpec's path action.
	 * @param other another ISpec path action.
	 * @return true if ${this} can infer ${other}.
	 */
	boolean infer(ISpecPathAction other);
}
