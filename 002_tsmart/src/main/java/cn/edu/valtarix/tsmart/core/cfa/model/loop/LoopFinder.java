package cn.edu.valtarix.tsmart.core.cfa.model.loop;

import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.exceptions.ParserException;

/**
 * Finds the loops of a CFA.
 */
public interface LoopFinder {

    LoopStructure findLoops(Cfa cfa) throws ParserException;
}
