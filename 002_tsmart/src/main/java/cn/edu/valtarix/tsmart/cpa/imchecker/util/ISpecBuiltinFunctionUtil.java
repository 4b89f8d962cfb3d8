/*
 * Lists the library functions and LLVM intrinsics that the checker treats specially, and maps each
 * symbol name back to its enum constant. Each constant holds one or more symbol names, and the
 * static initializer builds a reverse map from every name to its constant. ISpecAPUtil uses
 * findFunction to tell allocation calls apart.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

public class ISpecBuiltinFunctionUtil {
	public enum ISpecBuiltinFunction {
		ASSERT("assert"),
		MALLOC("malloc", "xmalloc"), CALLOC("calloc", "xcalloc"), REALLOC("realloc", "xrealloc"),
		FREE("free"),
		/**
		 * These intrinsic names fix specific pointer and length types, so other overloads of the
		 * same intrinsics are not matched.
		 */
		MEMSET("llvm.memset.p0i8.i64"),
		MEMCPY("llvm.memcpy.p0i8.p0i8.i64"),
		MEMMOVE("llvm.memmove.p0i8.p0i8.i64"),
		PRINTF("printf"),
		WPRINTF("wprintf"), 
		FSCANF("__isoc99_fscanf"),
		PRINTLINE("printLine"),
		STRLEN("strlen"), 
		STRNCPY("strncpy"), 
		WCSDUP("wcsdup"), 
		GSTRDUP("g_strdup"),
		RAND("rand"),
		ABS("abs", "labs"), 
		SQRT("sqrt"),
		ASCTIME("asctime"),
		LOCALTIME("localtime"),
		EXIT("exit")
		;

		final ImmutableSet<String> names;

		private ISpecBuiltinFunction(String ... ns) {
			this.names = ImmutableSet.copyOf(ns);
		}

		public ImmutableSet<String> getNames() {
			return names;
		}
	}
	
	private static final Map<String, ISpecBuiltinFunction> lookup;
	
	static {
	    lookup = Maps.newHashMap();
	    for (ISpecBuiltinFunction fun : ISpecBuiltinFunction.values()) {
	      for (String name : fun.names) {
	        // If two constants claim the same name, class initialisation fails with an
	        // IllegalStateException.
	        Preconditions.checkState(!lookup.containsKey(name), "re-defining built-in function: " + name);
	        lookup.put(name, fun);
	      }
	    }
	}
	
	/**
	 * Exact, case-sensitive lookup that returns null for names outside the table.
	 */
	public static ISpecBuiltinFunction findFunction(String function) {
		return lookup.get(function);
	}

}
