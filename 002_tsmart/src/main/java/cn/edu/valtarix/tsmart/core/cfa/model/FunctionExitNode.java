package cn.edu.valtarix.tsmart.core.cfa.model;

/**
 * Exit node of a function: every return leads here.
 */
public class FunctionExitNode extends CFANode {

    public FunctionExitNode(String pFunctionName) {
        super(pFunctionName);
    }

}
