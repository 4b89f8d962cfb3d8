/*
 * Collects, for each function name, the set of integer return values recorded for it, and answers
 * whether a callee has exactly one. A shared instance is available through getInstance, but the
 * public constructor also allows separate providers with their own maps. The argument-check map is
 * created empty and none of the shown methods fill it.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.summary;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class ISpecSummaryProvider {
	
	private Map<String, Set<Integer>> retValueMap;
	
	private Map<String, ISpecArgCheckInfo> argCheckInfoMap;
	
	/**
	 * Created when the class loads; getInstance always returns this same object.
	 */
	private static ISpecSummaryProvider instance = new ISpecSummaryProvider();
	
	public ISpecSummaryProvider() {
		retValueMap = Maps.newHashMap();
		argCheckInfoMap = Maps.newHashMap();
	}
	
	public static ISpecSummaryProvider getInstance() {
		return instance;
	}
	
	/**
	 * Merges into any set already stored, so repeated calls build a union and duplicate values
	 * collapse.
	 */
	public void addRetValue(String name, Set<Integer> v) {
		Set<Integer> old = retValueMap.get(name);
		if(old == null) {
			old = Sets.newHashSet();
		}
		old.addAll(v);
		retValueMap.put(name, old);
	}
	
	public void addRetValue(String name, int v) {
		Set<Integer> old = retValueMap.get(name);
		if(old == null) {
			old = Sets.newHashSet();
		}
		old.add(v);
		retValueMap.put(name, old);
	}
	
	/**
	 * Unknown names give false, as do names whose set is empty or holds several values.
	 */
	public boolean hasSingleRetValue(String calleeName) {
		if(retValueMap.containsKey(calleeName))
			return retValueMap.get(calleeName).size() == 1;
		return false;
	}
	
	/**
	 * Returns null for names never added; otherwise it returns the stored set itself, so changes
	 * to it change the summary.
	 */
	public Set<Integer> getRetValueSet(String calleeName) {
		return retValueMap.get(calleeName);
	}
	
	
}
