/*
 * Parses an ENDWITH(...) spec with the same syntax and result shape as a CALL spec: a callee name,
 * then optionally a colon and comma-separated equalities that become (target index, callee index)
 * pairs. It differs only in its prefix, its element kind and its toString, which leaves out the
 * element kind.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

import cn.edu.valtarix.sse.common.util.Pair;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;

import com.google.common.collect.Lists;

import java.util.List;

public class ISpecEndwith extends ISpecCall {

    /**
     * The superclass field initializer sets CALL while super(...) runs, so the kind must be
     * overwritten here, after that call.
     */
    public ISpecEndwith(String targetName, String callName, List<Pair<Integer, Integer>> relationShip, String raw) {
        super(targetName, callName, relationShip, raw);
        this.elementType = ISpecElementType.ENDWITH;
    }

    /**
     * Returns null unless raw starts with "ENDWITH(". With targetName "foo", "ENDWITH(close)"
     * yields callee "close" and no pairs. "ENDWITH(close: close_arg0 == foo_arg2)" yields the pair
     * (2, 0).
     */
    public static ISpecEndwith of(String targetName, String raw) {
        if (!raw.startsWith("ENDWITH("))
            return null;
        // Drops the eight-character prefix along with the last character.
        String content = raw.substring(8, raw.length()-1);
        String[] group = content.trim().split(":");

        String calleeName = group[0].trim();

        List<Pair<Integer, Integer>> relationShip = Lists.newArrayList();
        if (group.length == 1) {
            return new ISpecEndwith(targetName, calleeName, relationShip, raw);
        }

        group = group[1].split(",");

        for (int index = 0; index < group.length; index++) {
            String cons = group[index];
            if (cons.contains("==")) {
                String left = cons.split("==")[0].trim();
                String right = cons.split("==")[1].trim();

                Integer targetIndex = null;
                Integer calleeIndex = null;
                // On each side the target match is tried before the callee match; a side that
                // matches neither causes the whole equality to be skipped.
                if (left.startsWith(targetName + "_arg")) {
                    String indexstr = left.split("_arg")[1].trim();
                    targetIndex = Integer.valueOf(indexstr);
                } else if (left.contains(calleeName)) {
                    String indexstr = left.split("_arg")[1].trim();
                    calleeIndex = Integer.valueOf(indexstr);
                } else {
                    continue;
                }

                if (right.startsWith(targetName + "_arg")) {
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
        return new ISpecEndwith(targetName, calleeName, relationShip, raw);
    }

    @Override
    public String toString() {
        return "ISpecEndwith{" +
                "targetName='" + targetName + '\'' +
                ", callName='" + callName + '\'' +
                ", relationShip=" + relationShip +
                '}';
    }
}
