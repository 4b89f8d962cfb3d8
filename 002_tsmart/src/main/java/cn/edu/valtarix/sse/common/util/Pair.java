/*
 * Holds two values as one immutable value, built only through the static factory. Equality and
 * hash code compare both components by value with null allowed in either, so pairs can serve as
 * map keys or set members.
 */
package cn.edu.valtarix.sse.common.util;

import java.util.Objects;

/**
 * An immutable pair of two values; either may be null.
 */
public final class Pair<A, B> {

  private final A first;
  private final B second;

  private Pair(A pFirst, B pSecond) {
    first = pFirst;
    second = pSecond;
  }

  public static <A, B> Pair<A, B> of(A pFirst, B pSecond) {
    return new Pair<>(pFirst, pSecond);
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object pOther) {
    if (this == pOther) {
      return true;
    }
    // Type arguments are erased at runtime, so pairs of different declared types with equal
    // components still compare equal.
    if (!(pOther instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) pOther;
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
