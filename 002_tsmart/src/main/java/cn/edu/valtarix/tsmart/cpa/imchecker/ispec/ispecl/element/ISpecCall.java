/*
 * Parses a CALL(...) spec into the name of the function being specified, the callee it names and a
 * list of argument index pairs. The text inside the parentheses is a callee name, optionally
 * followed by a colon and comma-separated equalities between arguments of the two functions. Each
 * equality becomes one pair of target index and callee index. ISpecEndwith reuses these fields and
 * the same parsing approach, with a different prefix and element kind.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;

import com.google.common.collect.Lists;

import java.util.List;

public class ISpecCall implements ISpecElement {
    /**
     * Non-final and protected so ISpecEndwith can replace it after this constructor has run.
     */
    protected ISpecElementType elementType = ISpecElementType.CALL;

    protected String targetName;
    protected String callName;
    protected String raw;
    /**
     * Each pair holds (index of an argument of targetName, index of an argument of callName); the
     * list is stored and returned as given, not copied.
     */
    protected List<Pair<Integer, Integer>> relationShip;


    public ISpecCall(String targetName, String callName, List<Pair<Integer, Integer>> relationShip, String raw) {
        this.targetName = targetName;
        this.callName = callName;
        this.relationShip = relationShip;
        this.raw = raw;
    }

    /**
     * Returns null unless raw starts with "CALL(". With name "foo", "CALL(bar: foo_arg1 ==
     * bar_arg2)" yields callee "bar" and the single pair (1, 2).
     */
    public static ISpecCall of(String name, String raw) {
        if (!raw.startsWith("CALL("))
            return null;

        List<Pair<Integer, Integer>> relationShip = Lists.newArrayList();

        // Drops the five-character prefix and the final character, which is taken to be the
        // closing parenthesis.
        String content = raw.substring(5, raw.length()-1);
        String[] group = content.trim().split(":");

        String calleeName = group[0].trim();

        // With no colon there are no constraints: the spec only names the callee, and the pair
        // list stays empty.
        if (group.length == 1) {
            return new ISpecCall(name, calleeName, relationShip, raw);
        }

        group = group[1].split(",");

        for (int index = 0; index < group.length; index++) {
            String cons = group[index];
            // Items without "==" are ignored, as is any equality where a side names neither
            // function.
            if (cons.contains("==")) {
                String left = cons.split("==")[0].trim();
                String right = cons.split("==")[1].trim();

                Integer targetIndex = null;
                Integer calleeIndex = null;
                // A side counts as the target's argument when it starts with name + "_arg".
                // Otherwise it counts as the callee's when it merely contains the callee name. The
                // text after "_arg" must be an integer, or Integer.valueOf throws
                // NumberFormatException.
                if (left.startsWith(name + "_arg")) {
                    String indexstr = left.split("_arg")[1].trim();
                    targetIndex = Integer.valueOf(indexstr);
                } else if (left.contains(calleeName)) {
                    String indexstr = left.split("_arg")[1].trim();
                    calleeIndex = Integer.valueOf(indexstr);
                } else {
                    continue;
                }

                // The two sides are classified independently, so "bar_arg2 == foo_arg1" yields the
                // same pair (1, 2) as the reversed form.
                if (right.startsWith(name + "_arg")) {
                    String indexstr = right.split("_arg")[1].trim();
                    targetIndex = Integer.valueOf(indexstr);
                } else if (right.contains(calleeName)) {
                    String indexstr = right.split("_arg")[1].trim();
                    calleeIndex = Integer.valueOf(indexstr);
                } else {
                    continue;
                }

                if (left != null && right != null) {
                    relationShip.add(Pair.of(targetIndex, calleeIndex));
                }
            }
        }

        return new ISpecCall(name, calleeName, relationShip, raw);
    }


    public String getTargetName() {
        return targetName;
    }

    public String getCallName() {
        return callName;
    }

    public List<Pair<Integer, Integer>> getRelationShip() {
        return relationShip;
    }

    /**
     * Returns the largest callee-side index, never less than 1. For pairs (1, 2) and (3, 4) it
     * returns 4, and for an empty list it returns 1. Each second element is unboxed, so it must
     * not be null.
     */
    public int maxRelationShip() {
        int max = 1;
        for (Pair<Integer, Integer> p : relationShip) {
            if (p.getSecond() > max)
                max = p.getSecond();
        }
        return max;
    }

    public String getRaw() {
        return raw;
    }

    @Override
    public ISpecElementType getElementType() {
        return elementType;
    }

    @Override
    public String toString() {
        return "ISpecCall{" +
                "elementType=" + elementType +
                ", targetName='" + targetName + '\'' +
                ", callName='" + callName + '\'' +
                ", relationShip=" + relationShip +
                '}';
    }
}
