package cn.edu.valtarix.tsmart.cpa.imchecker.ispec;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecInnerOp;

import java.util.Map;
import java.util.Set;

/**
 * One parsed spec line: the function it is about, its kind and the inner ops its operands use.
 */
public interface ISpecInstance {
    String getFName();

    ISpecInstanceType getSpecType();

    Map<String, Set<ISpecInnerOp>> getInnerOpSet();
}
