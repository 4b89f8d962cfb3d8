package cn.edu.valtarix.tsmart.cpa.value_base.concrete.apap.ap.addr;

/**
 * Where the memory or value an access path starts from lives.
 */
public enum ApSourceType {
    GLOBAL, HEAP, LOCAL, NULL, PARAMETER, REGISTER
}
