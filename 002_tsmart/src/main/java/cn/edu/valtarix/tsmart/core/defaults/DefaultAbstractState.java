package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;

/**
 * Base class for plain abstract states.
 */
public abstract class DefaultAbstractState implements AbstractState {
}
