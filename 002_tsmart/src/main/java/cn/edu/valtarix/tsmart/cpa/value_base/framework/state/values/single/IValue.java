package cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;
import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;

/**
 * A single abstract value of an LLVM type.
 */
public interface IValue extends DotRecordLabelGenerator {
    Type getType();
}
