package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * A CPA built around other CPAs, so helpers can search the CPA tree.
 */
public interface WrapperCPA {

    Iterable<ConfigurableProgramAnalysis> getWrappedCPAs();
}
