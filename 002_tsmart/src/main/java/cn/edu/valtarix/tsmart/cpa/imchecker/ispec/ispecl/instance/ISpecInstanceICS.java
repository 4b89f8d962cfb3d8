/*
 * Parses the body of an ICS spec, which must be a single CALL or ENDWITH element. That element is
 * kept as the call that must appear on the path. of returns null for any other body, for example
 * an empty body or a comparison. No inner ops are recorded, so initInnerOpSet always succeeds.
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
 * ICS: a matching call of the second function must be on the path, e.g.
 * "ICS: fopen: ENDWITH(fclose: fopen_arg0 == fclose_arg1)".
 */
public class ISpecInstanceICS extends AbstractSpecInstance {
    private ISpecCall callSpec;

    public ISpecInstanceICS(String raw, String name) {
        super(raw, name, ISpecInstanceType.ICS);
    }

    public static ISpecInstanceICS of(String raw, String name, String body) {
        ISpecInstanceICS instance = new ISpecInstanceICS(raw, name);
        return instance.build(body) && instance.initInnerOpSet() ? instance : null;
    }

    @Override
    protected boolean build(String spec) {
        List<ISpecElement> elements = ISpecUtil.parseElements(fName, spec);
        if (elements == null || elements.size() != 1) {
            return false;
        }
        ISpecElement element = elements.get(0);
        // Both CALL and ENDWITH are accepted. The cast below assumes an ENDWITH element is also an
        // ISpecCall.
        if (element.getElementType() != ISpecElementType.CALL
                && element.getElementType() != ISpecElementType.ENDWITH) {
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
     * The name of the function inside the element, for example "fclose" in "ENDWITH(fclose:
     * fopen_arg0 == fclose_arg1)".
     */
    public String getSecondFName() {
        return callSpec.getCallName();
    }
}
