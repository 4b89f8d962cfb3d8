package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * An element of an abstract domain. States are compared through their domain, not through equals.
 */
public interface AbstractState {
}
