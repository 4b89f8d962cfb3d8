/*
 * Parses the body of an ICC spec into exactly one comparison and one call element. They may come
 * in either order, and a second element of the same kind rejects the spec. of returns the instance
 * only when build and initInnerOpSet both succeed, and null otherwise, which ISpecUtil.parseSpec
 * reports as malformed. The inner ops of the comparison are recorded under their operand names in
 * the inherited innerOps map.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.AbstractSpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecCall;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;

import java.util.List;

/**
 * ICC: where the return value check holds, the second function must be called, and it may be
 * called only after that check, e.g. "ICC: fopen: arg0 != 0, CALL(fclose: fopen_arg0 ==
 * fclose_arg1)". The check and the call may come in either order.
 */
public class ISpecInstanceICC extends AbstractSpecInstance {
    private ISpecExpr ret;
    private ISpecCall call;

    public ISpecInstanceICC(String raw, String name) {
        super(raw, name, ISpecInstanceType.ICC);
    }

    public static ISpecInstanceICC of(String raw, String name, String body) {
        ISpecInstanceICC instance = new ISpecInstanceICC(raw, name);
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        // parseElements gives null for an unbalanced or unknown piece. An empty body gives an
        // empty list, which the size check rejects.
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        if (elements == null || elements.size() != 2) {
            return false;
        }
        for (ISpecElement element : elements) {
            // The null tests catch a duplicate: "a == 0, b == 0" sets ret on the first element and
            // fails on the second.
            if (element.getElementType() == ISpecElementType.ASSUME && ret == null) {
                ret = (ISpecExpr) element;
            } else if (element.getElementType() == ISpecElementType.CALL && call == null) {
                call = (ISpecCall) element;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean initInnerOpSet() {
        // Only the comparison's operands are scanned. Inner ops inside the call element are not
        // added.
        ISpecUtil.addInnerOps(innerOps, ret);
        return true;
    }

    public ISpecExpr getRet() {
        return ret;
    }

    public ISpecCall getCall() {
        return call;
    }
}
