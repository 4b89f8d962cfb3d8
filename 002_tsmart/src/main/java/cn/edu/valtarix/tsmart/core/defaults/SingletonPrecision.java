/*
 * A stateless precision with one shared instance, reached through getInstance. Its toString gives
 * "no precision".
 */
package cn.edu.valtarix.tsmart.core.defaults;

import cn.edu.valtarix.tsmart.core.interfaces.Precision;

/**
 * The precision of CPAs that have only one.
 */
public final class SingletonPrecision implements Precision {

    private static final SingletonPrecision INSTANCE = new SingletonPrecision();

    private SingletonPrecision() {
    }

    public static SingletonPrecision getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "no precision";
    }
}
