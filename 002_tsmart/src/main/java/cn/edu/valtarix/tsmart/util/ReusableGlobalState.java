/*
 * Keeps one state that a subclass builds from the global declaration edges the shared global info
 * reports for the current CFA.
 */
package cn.edu.valtarix.tsmart.util;

import cn.edu.valtarix.tsmart.core.cfa.model.GlobalDeclEdge;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import java.util.List;

public abstract class ReusableGlobalState<S> {

	private List<GlobalDeclEdge> lastUsedGlobalDeclEdges = null;
	private S reusableState = null;

	public static List<GlobalDeclEdge> getGlobalDeclEdges() {
		return GlobalInfo.getInstance().getCFAInfo().get().getCFA().getGlobalDeclEdges();
	}

	public S getStateWithGlobal() {
		List<GlobalDeclEdge> globals = getGlobalDeclEdges();
		// Compares list identity, not contents, so a new but equal list still triggers a rebuild.
		if (reusableState == null || lastUsedGlobalDeclEdges != globals) {
			lastUsedGlobalDeclEdges = globals;
			reusableState = makeState(globals);
		}
		return reusableState;
	}

	protected abstract S makeState(List<GlobalDeclEdge> globalDeclEdges);
}
