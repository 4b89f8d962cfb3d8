/*
 * Parses the body of an IPC spec into a list of comparisons on the call's arguments, all of which
 * must hold. of returns null unless the body has at least one element and every element is a
 * comparison. initInnerOpSet then merges the inner ops of all the comparisons into the inherited
 * innerOps map, keyed by operand name.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.AbstractSpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * IPC: the arguments must satisfy every comparison of the body, e.g.
 * "IPC: memcpy: LEN(arg1) >= arg3".
 */
public class ISpecInstanceIPC extends AbstractSpecInstance {
    /**
     * Filled only by build, in body order. getExprs returns this list itself.
     */
    private final List<ISpecExpr> exprs = Lists.newArrayList();

    public ISpecInstanceIPC(String raw, String name) {
        super(raw, name, ISpecInstanceType.IPC);
    }

    /**
     * Null when the body is not one or more comparisons.
     */
    public static ISpecInstanceIPC of(String raw, String name, String body) {
        ISpecInstanceIPC instance = new ISpecInstanceIPC(raw, name);
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        // An empty body gives an empty list, so "IPC: memcpy:" with no comparison is rejected.
        if (elements == null || elements.isEmpty()) {
            return false;
        }
        for (ISpecElement element : elements) {
            // A single CALL, ENDWITH or RETURN piece rejects the whole spec, even when the other
            // pieces are comparisons.
            if (element.getElementType() != ISpecElementType.ASSUME) {
                return false;
            }
            exprs.add((ISpecExpr) element);
        }
        return true;
    }

    @Override
    protected boolean initInnerOpSet() {
        for (ISpecExpr expr : exprs) {
            // Inner ops from all comparisons are merged. For example, "LEN(arg1) >= arg3,
            // LEN(arg1) > 0" records LEN once under arg1, because the value is a set.
            ISpecUtil.addInnerOps(innerOps, expr);
        }
        return true;
    }

    public List<ISpecExpr> getExprs() {
        return exprs;
    }
}
