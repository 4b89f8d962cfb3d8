package cn.edu.valtarix.tsmart.core.interfaces;

/**
 * Told after each run of an algorithm.
 */
public interface AlgorithmIterationListener {

    void afterAlgorithmIteration(Algorithm algorithm, ReachedSet reachedSet);
}
