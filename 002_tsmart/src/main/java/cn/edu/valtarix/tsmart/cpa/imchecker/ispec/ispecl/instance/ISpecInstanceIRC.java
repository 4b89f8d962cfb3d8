/*
 * Parses the body of an IRC spec, which must be exactly one comparison. That comparison is the
 * check the caller must apply to the return value. of returns null for any other body. The
 * comparison's inner ops are recorded in the inherited innerOps map. IMCheckerIRCChecker reads the
 * comparison through getExpr.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.AbstractSpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;

import java.util.List;

/**
 * IRC: the return value must be checked with the given comparison (or its negation), e.g.
 * "IRC: malloc: arg0 == 0", where arg0 is the return value.
 */
public class ISpecInstanceIRC extends AbstractSpecInstance {
    private ISpecExpr expr;

    public ISpecInstanceIRC(String raw, String name) {
        super(raw, name, ISpecInstanceType.IRC);
    }

    public static ISpecInstanceIRC of(String raw, String name, String body) {
        ISpecInstanceIRC instance = new ISpecInstanceIRC(raw, name);
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        // "arg0 == 0, arg0 < 0" is rejected, because only one comparison is allowed.
        if (elements == null || elements.size() != 1
                || elements.get(0).getElementType() != ISpecElementType.ASSUME) {
            return false;
        }
        expr = (ISpecExpr) elements.get(0);
        return true;
    }

    @Override
    protected boolean initInnerOpSet() {
        // Runs only after build succeeded, because of short-circuits with &&, so expr is not null
        // here.
        ISpecUtil.addInnerOps(innerOps, expr);
        return true;
    }

    public ISpecExpr getExpr() {
        return expr;
    }
}
