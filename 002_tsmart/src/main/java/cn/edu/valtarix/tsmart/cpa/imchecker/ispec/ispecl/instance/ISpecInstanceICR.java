/*
 * Parses the body of an ICR spec, which must be a single CALL element naming the second function
 * and how its operands relate to the first call. of returns null when the body is anything else,
 * for example two elements or a comparison. No inner ops are recorded, so initInnerOpSet always
 * succeeds.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.AbstractSpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecCall;

import java.util.List;

/**
 * ICR: the second function must not be called twice on the same value after the call, e.g.
 * "ICR: malloc: CALL(free: malloc_arg0 == free_arg1)".
 */
public class ISpecInstanceICR extends AbstractSpecInstance {
    private ISpecCall callSpec;

    public ISpecInstanceICR(String raw, String name) {
        super(raw, name, ISpecInstanceType.ICR);
    }

    public static ISpecInstanceICR of(String raw, String name, String body) {
        ISpecInstanceICR instance = new ISpecInstanceICR(raw, name);
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        // An ENDWITH or RETURN element is rejected here as well, because only CALL passes the type
        // test below.
        if (elements == null || elements.size() != 1) {
            return false;
        }
        ISpecElement element = elements.get(0);
        if (element.getElementType() != ISpecElementType.CALL) {
            return false;
        }
        callSpec = (ISpecCall) element;
        return true;
    }

    @Override
    protected boolean initInnerOpSet() {
        return true;
    }

    public ISpecCall getCallSpec() {
        return callSpec;
    }

    /**
     * The function named inside the CALL element, for example "free" in "CALL(free: malloc_arg0 ==
     * free_arg1)".
     */
    public String getSecondFName() {
        return callSpec.getCallName();
    }
}
