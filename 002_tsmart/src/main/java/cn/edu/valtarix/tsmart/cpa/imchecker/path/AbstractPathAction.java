package cn.edu.valtarix.tsmart.cpa.imchecker.path;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;

/**
 * An abstract path action for ISpecL
 * path action : encode statements in program execution as path action, so ispecl can handle it
 *
 */
abstract class AbstractPathAction implements ISpecPathAction {
    /**
     * The subclasses compare only their operands in equals and hashCode, so actionType, index and
     * inst never affect equality.
     */
    private final ISpecPathActionType actionType;
    private final long index;

    private final Value inst;

    public AbstractPathAction(ISpecPathActionType actionType, long index, Value inst) {
        this.actionType = actionType;
        this.index = index;
        this.inst = inst;
    }

    @Override
    public ISpecPathActionType getPathActionType() {
        return actionType;
    }

    /**
     * inst is left out, so actions that differ only in inst print alike.
     */
    @Override
    public String toString() {
        return "AbstractPathAction{" +
                "actionType=" + actionType +
                ", index=" + index +
                '}';
    }

    @Override
    public long getIndex() {
        return index;
    }

    public Value getInst() {
        return inst;
    }
}
