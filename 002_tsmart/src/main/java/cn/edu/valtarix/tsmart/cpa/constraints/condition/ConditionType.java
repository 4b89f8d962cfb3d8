package cn.edu.valtarix.tsmart.cpa.constraints.condition;

/**
 * The relation a condition states between its two operators.
 */
public enum ConditionType {
    EQUAL("=="), LESS("<"), GREATER(">");

    private final String symbol;

    ConditionType(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
