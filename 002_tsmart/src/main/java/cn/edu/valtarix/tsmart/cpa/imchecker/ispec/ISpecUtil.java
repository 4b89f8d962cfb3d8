package cn.edu.valtarix.tsmart.cpa.imchecker.ispec;

import cn.edu.valtarix.tsmart.core.cfa.llvm.InstructionProperties.Predicate;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecInstanceType;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecCall;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecEndwith;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecExpr;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecInnerOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecOpd;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecReturn;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICR;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceICS;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIPC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRC;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.instance.ISpecInstanceIRM;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses spec lines of the form "KIND: function: body" (see the README) and maps compare
 * predicates to spec operators.
 */
public class ISpecUtil {

    /**
     * Parses one line and puts the instance under its function when that function is in keys
     * (the functions the program calls). Blank lines and lines starting with "#" are skipped. A
     * malformed line is reported on stderr and skipped.
     *
     * @return true if the line gave an instance that was put into the map
     */
    public static boolean parseSpec(String line, Multimap<String, ISpecInstance> fSpecMap, Set<String> keys) {
        String raw = line.trim();
        if (raw.isEmpty() || raw.startsWith("#")) {
            return false;
        }
        ISpecInstance instance = null;
        String[] parts = raw.split(":", 3);
        if (parts.length >= 2) {
            String fName = parts[1].trim();
            String body = parts.length == 3 ? parts[2].trim() : "";
            try {
                instance = createInstance(ISpecInstanceType.valueOf(parts[0].trim()), raw, fName, body);
            } catch (RuntimeException e) {
                // an unknown kind, or a number or index the element parsers cannot read
                instance = null;
            }
        }
        if (instance == null) {
            System.err.println("Ignore malformed or unsupported spec: " + raw);
            return false;
        }
        if (!keys.contains(instance.getFName())) {
            return false;
        }
        fSpecMap.put(instance.getFName(), instance);
        return true;
    }

    private static ISpecInstance createInstance(ISpecInstanceType type, String raw, String fName, String body) {
        if (fName.isEmpty()) {
            return null;
        }
        switch (type) {
            case IPC:
                return ISpecInstanceIPC.of(raw, fName, body);
            case IRM:
                return ISpecInstanceIRM.of(raw, fName, body);
            case IRC:
                return ISpecInstanceIRC.of(raw, fName, body);
            case ICS:
                return ISpecInstanceICS.of(raw, fName, body);
            case ICC:
                return ISpecInstanceICC.of(raw, fName, body);
            case ICR:
                return ISpecInstanceICR.of(raw, fName, body);
            default:
                return null;
        }
    }

    /**
     * Splits a body at the commas outside parentheses and parses each piece as CALL(..),
     * ENDWITH(..), RETURN(..) or a comparison. Returns null if a piece is none of these.
     */
    public static List<ISpecElement> parseElements(String fName, String body) {
        List<ISpecElement> elements = Lists.newArrayList();
        if (body.isEmpty()) {
            return elements;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                ISpecElement element = parseElement(fName, body.substring(start, i).trim());
                if (element == null) {
                    return null;
                }
                elements.add(element);
                start = i + 1;
            }
        }
        return depth == 0 ? elements : null;
    }

    private static ISpecElement parseElement(String fName, String text) {
        if (text.startsWith("CALL(") || text.startsWith("ENDWITH(") || text.startsWith("RETURN(")) {
            if (!text.endsWith(")")) {
                return null;
            }
            ISpecElement element = ISpecCall.of(fName, text);
            if (element == null) {
                element = ISpecEndwith.of(fName, text);
            }
            if (element == null) {
                element = ISpecReturn.of(fName, text);
            }
            return element;
        }
        return ISpecExpr.of(fName, text);
    }

    /**
     * Records under its operand name each inner op an expression uses, e.g. "f_arg1" -> LEN.
     */
    public static void addInnerOps(Map<String, Set<ISpecInnerOp>> innerOps, ISpecExpr expr) {
        for (ISpecOpd opd : new ISpecOpd[] {expr.getOp1(), expr.getOp2()}) {
            if (opd.hasInnerOp()) {
                innerOps.computeIfAbsent(opd.getArgIndex(), k -> Sets.newHashSet()).add(opd.getInnerOp());
            }
        }
    }

    /**
     * The spec operator of a compare predicate; signed and unsigned, ordered and unordered forms
     * map alike. Null for the predicates that always or never hold.
     */
    public static ISpecComOp getISpecCmpOp(Predicate predicate) {
        switch (predicate) {
            case ICMP_EQ: case FCMP_OEQ: case FCMP_UEQ:
                return ISpecComOp.EQ;
            case ICMP_NE: case FCMP_ONE: case FCMP_UNE:
                return ISpecComOp.NE;
            case ICMP_SGT: case ICMP_UGT: case FCMP_OGT: case FCMP_UGT:
                return ISpecComOp.GT;
            case ICMP_SGE: case ICMP_UGE: case FCMP_OGE: case FCMP_UGE:
                return ISpecComOp.GE;
            case ICMP_SLT: case ICMP_ULT: case FCMP_OLT: case FCMP_ULT:
                return ISpecComOp.LT;
            case ICMP_SLE: case ICMP_ULE: case FCMP_OLE: case FCMP_ULE:
                return ISpecComOp.LE;
            default:
                return null;
        }
    }

    /**
     * The operator that holds when the predicate does not, e.g. "slt" gives GE.
     */
    public static ISpecComOp getOpposite(Predicate predicate) {
        return opposite(getISpecCmpOp(predicate));
    }

    public static ISpecComOp opposite(ISpecComOp op) {
        if (op == null) {
            return null;
        }
        switch (op) {
            case EQ: return ISpecComOp.NE;
            case NE: return ISpecComOp.EQ;
            case GT: return ISpecComOp.LE;
            case GE: return ISpecComOp.LT;
            case LT: return ISpecComOp.GE;
            default: return ISpecComOp.GT;
        }
    }
}
