/*
 * Parses a RETURN(...) spec giving the value a function returns, with exceptions for particular
 * callers. The first comma-separated item is the default value, and each later "caller == value"
 * item becomes a map entry. getCallerReturnValue then answers with the caller's entry, or with the
 * default when the caller has none.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElement;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.ISpecElementType;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Map;

public class ISpecReturn implements ISpecElement {
    private ISpecElementType elementType = ISpecElementType.RETURN;

    private String targetName;

    /**
     * Keyed by caller name as written in the spec, trimmed.
     */
    private Map<String, Long> returnValueMap;

    private long defaultValue;

    public ISpecReturn(String targetName, Map<String, Long> returnValueMap, long defaultValue) {
        this.targetName = targetName;
        this.returnValueMap = returnValueMap;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns null unless raw starts with "RETURN(". "RETURN(-1, bar == 0, baz == 2)" gives
     * default -1 and entries bar to 0 and baz to 2. Items without "==" are skipped, and a repeated
     * caller keeps its last value.
     */
    public static ISpecReturn of(String fName, String raw) {
        if (!raw.startsWith("RETURN("))
            return null;

        String[] group = raw.trim().substring(7, raw.length()-1).split(",");
        // The first item is not trimmed, so a space before the default makes Long.valueOf throw
        // NumberFormatException.
        long defaultValue = Long.valueOf(group[0]);

        Map<String, Long> returnValueMap = Maps.newHashMap();
        for (int index = 1; index < group.length; index++) {
            String con = group[index];
            if (con.contains("==")) {
                String callerName = con.trim().split("==")[0].trim();
                if (callerName != null) {
                    String value = con.trim().split("==")[1].trim();
                    returnValueMap.put(callerName, Long.valueOf(value));
                }
            }
        }

        return new ISpecReturn(fName, returnValueMap, defaultValue);
    }

    /**
     * With the example spec, "bar" gives 0 and any caller not listed gives -1.
     */
    public long getCallerReturnValue(String name) {
        if (returnValueMap.containsKey(name)) {
            return returnValueMap.get(name);
        } else {
            return defaultValue;
        }
    }

    public String getTargetName() {
        return targetName;
    }

    public Map<String, Long> getReturnValueMap() {
        return returnValueMap;
    }

    public long getDefaultValue() {
        return defaultValue;
    }

    @Override
    public ISpecElementType getElementType() {
        return elementType;
    }

    @Override
    public String toString() {
        // Entries print as "bar:=0,baz:=2", in the map's iteration order, which a HashMap does not
        // fix.
        return "ISpecReturn{" +
                "elementType=" + elementType +
                ", targetName='" + targetName + '\'' +
                ", returnValueMap=" + Joiner.on(",").withKeyValueSeparator(":=").join(returnValueMap) +
                ", defaultValue=" + defaultValue +
                '}';
    }
}
