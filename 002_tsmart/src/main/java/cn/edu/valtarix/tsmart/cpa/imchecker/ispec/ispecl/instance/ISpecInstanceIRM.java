/*
 * Builds the IRM kind of spec instance from one spec line. of() constructs the instance and then
 * requires both build and initInnerOpSet to succeed. On any failure it hands back null, so callers
 * must check the result.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.AbstractSpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;

import java.util.List;

/**
 * IRM: the return value must be checked after the call. The body is empty, e.g. "IRM: malloc".
 */
public class ISpecInstanceIRM extends AbstractSpecInstance {

    public ISpecInstanceIRM(String raw, String name) {
        super(raw, name, ISpecInstanceType.IRM);
    }

    public static ISpecInstanceIRM of(String raw, String name, String body) {
        ISpecInstanceIRM instance = new ISpecInstanceIRM(raw, name);
        // The && short-circuits, so initInnerOpSet runs only when build has succeeded; either one
        // failing yields null rather than a half-built instance.
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        // A null list means the body failed to parse, and a body that parses to any element is
        // rejected as well.
        return elements != null && elements.isEmpty();
    }

    @Override
    protected boolean initInnerOpSet() {
        // An empty body leaves nothing to set up, so this always succeeds.
        return true;
    }
}
