/*
 * Holds the shared state of one parsed spec instance: raw text, function name, kind and a map from
 * string keys to sets of ISpecInnerOp. Subclasses supply build(spec) and initInnerOpSet(), each
 * reporting success as a boolean. The constructor calls neither, so a subclass must run them
 * itself to fill this state.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl;

import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ISpecInstance;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecInnerOp;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public abstract class AbstractSpecInstance implements ISpecInstance {
    protected String raw;
    protected String fName;
    protected ISpecInstanceType specType;
    protected Map<String, Set<ISpecInnerOp>> innerOps;

    public AbstractSpecInstance(String raw, String name, ISpecInstanceType specType) {
        this.raw = raw;
        this.fName = name;
        this.specType = specType;
        // Starts empty; getInnerOpSet returns this same map, so callers see any entries added
        // later.
        this.innerOps = Maps.newHashMap();
    }

    protected abstract boolean build(String spec);
    protected abstract boolean initInnerOpSet();

    public String getRaw() {
        return this.raw;
    }

    @Override
    public String getFName() {
        return this.fName;
    }

    @Override
    public ISpecInstanceType getSpecType() {
        return this.specType;
    }

    @Override
    public Map<String, Set<ISpecInnerOp>> getInnerOpSet() {
        return this.innerOps;
    }

}
