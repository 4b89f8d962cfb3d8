/*
 * Records a function call on an execution path as callee name, return value and argument values,
 * and decides whether one call implies another or whether chosen value positions of two calls
 * agree. Position 0 means the return value and position k the k-th argument, both in the list
 * constructor and in the static match. equals is strict: exact callee name, equal return value and
 * equal arguments in order. infer is looser: names are compared ignoring case, null values on
 * either side are skipped, and an access path facing an integer constant is widened to its type's
 * full range before matching.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.path;

import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecCall;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;
import cn.edu.valtarix.tsmart.cpa.value_base.concrete.range.util.RangeUtil;
import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.Range;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * Path action encoding a function call with its return value and arguments.
 *
 */
public class ISpecCallPathAction extends AbstractPathAction {

    private final String calleeName;
    /**
     * May be null; equals, hashCode and infer each handle a null return value.
     */
    private final ISpecValue retValue;
    private final List<ISpecValue> argList;

    public ISpecCallPathAction(Value inst, ISpecPathActionType actionType, long index,
                               String fName, ISpecValue retValue, List<ISpecValue> argList) {
        super(actionType, index, inst);
        this.calleeName = fName;
        this.retValue = retValue;
        this.argList = argList;
    }

    /**
     * specValues must hold at least one element: {r, a, b} gives retValue r and argList [a, b],
     * and {r} gives an empty argList.
     */
    public ISpecCallPathAction(Value inst, long step, String calleeName, List<ISpecValue> specValues) {
        super(ISpecPathActionType.CALL, step, inst);
        this.calleeName = calleeName;
        // specValues: {retValue, arg1, arg2, ...}
        this.retValue = specValues.get(0);
        this.argList = Lists.newArrayList();
        for (int index = 1; index < specValues.size(); index++) {
            this.argList.add(specValues.get(index));
        }
    }

    public String getCalleeName() {
        return calleeName;
    }

    public List<ISpecValue> getArgList() {
        return argList;
    }


    public ISpecValue getRet() {
        return retValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ISpecCallPathAction that = (ISpecCallPathAction) o;
        // Exact, case-sensitive name comparison, unlike infer.
        if (!calleeName.equals(that.calleeName)) {
            return false;
        }
        if (retValue == null) {
            if (that.retValue != null) {
                return false;
            }
        } else if (!retValue.equals(that.retValue)) {
            return false;
        }
        // Lists of different length are never equal; elements are then compared pairwise, with
        // nulls allowed.
        if (this.argList.size() != that.argList.size()) {
            return false;
        }
        for (int index = 0; index < this.argList.size(); index++) {
            if (!Objects.equals(this.argList.get(index), that.argList.get(index))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = calleeName.hashCode();
        // A null return value leaves the hash unchanged, in line with equals treating two null
        // returns as equal.
        result = retValue != null ? 31 * result + retValue.hashCode() : result;
        // The list hash follows the List contract over element hashes, in order, so it agrees with
        // the pairwise equals check.
        result = 31 * result + argList.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ISpecCallPathAction{" +
                "calleeName='" + calleeName + '\'' +
                ", retValue=" + retValue +
                ", argList=" + argList +
                '}';
    }

    /**
     * @param o e.g.f(1, 2, 3) => a, b, c, then argList:[1:a, 2:b, 3:c]
     * @return true if ${this} implies ${o}
     */
    @Override
    public boolean infer(ISpecPathAction o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ISpecCallPathAction that = (ISpecCallPathAction) o;
        // calleeName case insensitive
        if (!calleeName.toLowerCase().equals(that.calleeName.toLowerCase())) {
            return false;
        }
        // A null return value on either side is a wildcard and imposes no constraint.
        if (retValue != null && that.retValue != null) {
            if (!this.retValue.match(that.retValue)) {
                return false;
            }
        }
        // Loops over this call's arguments only: that must have at least as many arguments, and
        // any extra arguments of that are ignored.
        for (int index = 0; index < this.argList.size(); index++) {
            if (this.argList.get(index) != null && that.argList.get(index) != null) {
                ISpecValue thisValue = this.argList.get(index);
                ISpecValue thatValue = that.argList.get(index);
                // an access path compared with a constant is widened to the full range of its type
                if (thisValue instanceof  ISpecAPValue && thatValue instanceof ISpecConsIntValue ) {
                    // The access path is replaced by the top range of its type, so the constant
                    // only has to match that range.
                    Range r = RangeUtil.topFrom(((ISpecAPValue) thisValue).getAccessPath().getType(), true);
                    thisValue = new ISpecConsIntValue(r);
                    if (!thisValue.match(thatValue)) {
                        return false;
                    }
                } else if (thisValue instanceof  ISpecConsIntValue && thatValue instanceof ISpecAPValue) {
                    Range r = RangeUtil.topFrom(((ISpecAPValue) thatValue).getAccessPath().getType(), true);
                    thatValue = new ISpecConsIntValue(r);
                    if (!thisValue.match(thatValue)) {
                        return false;
                    }
                }  else if (!this.argList.get(index).match(that.argList.get(index))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param fPathAction the call path action from trace
     * @param gPathAction the call path action from ISpec
     * @param call the call whose relationship pairs the value positions (0 is the return value)
     * @return true if all related values match
     */
    public static boolean match(ISpecCallPathAction fPathAction, ISpecCallPathAction gPathAction, ISpecCall call) {
        // Each pair gives a position in the trace call and one in the ISpec call; with no pairs
        // the result is true.
        for (Pair<Integer, Integer> pair : call.getRelationShip()) {
            int fIndex = pair.getFirst();
            int gIndex = pair.getSecond();
            ISpecValue fValue;
            // Position 0 selects the return value, and k selects argument k-1; pair (2, 1)
            // compares f's second argument with g's first.
            if (fIndex == 0) {
                fValue = fPathAction.getRet();
            } else {
                fValue = fPathAction.getArgList().get(fIndex - 1);
            }
            ISpecValue gValue;
            if (gIndex == 0) {
                gValue = gPathAction.getRet();
            } else {
                gValue = gPathAction.getArgList().get(gIndex - 1);
            }
            // fValue must be non-null at every related position, since match is called on it.
            if (!fValue.match(gValue)) {
                return false;
            }
        }
        return true;
    }

}
