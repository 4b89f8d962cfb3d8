package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.IValue;

/**
 * An integer value as ranges (known) or as an unknown of some kind.
 */
public interface IRange extends IValue {
    IRange join(IRange nValue);

    boolean isLessOrEqual(IRange that);

    boolean isKnown();

    boolean isUnKnown();
}
