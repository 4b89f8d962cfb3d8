package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.step;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Type;

/**
 * A step that carries a type; the shown implementations return a new step from changeType.
 */
public interface ApStep {
    /**
     * change the type of this step
     * @param type the new type
     * @return a new ApStep with the new type
     */
    ApStep changeType(Type type);

    Type getType();
}
