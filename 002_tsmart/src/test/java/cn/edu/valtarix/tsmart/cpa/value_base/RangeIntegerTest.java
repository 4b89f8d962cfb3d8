/*
 * Checks RangeInteger arithmetic at infinities, and that equal undefined results from over-wide
 * shifts hash alike.
 */
package cn.edu.valtarix.tsmart.cpa.value_base;

import static org.junit.Assert.assertEquals;

import cn.edu.valtarix.tsmart.cpa.value_base.framework.state.values.single.range.RangeInteger;

import org.junit.Test;

public class RangeIntegerTest {

  @Test
  public void infinityAbsorbsFiniteValuesAndEqualValuesHashAlike() {
    RangeInteger five = new RangeInteger(5);
    // +inf plus -5 stays +inf. Only the opposite infinity gives NaN, as below.
    assertEquals(RangeInteger.POSITIVE_INF, RangeInteger.POSITIVE_INF.add(five.negate()));
    assertEquals(RangeInteger.NEGATIVE_INF, RangeInteger.NEGATIVE_INF.add(five));
    assertEquals(RangeInteger.POSITIVE_INF, RangeInteger.POSITIVE_INF.subtract(five));
    assertEquals(RangeInteger.NEGATIVE_INF, five.subtract(RangeInteger.POSITIVE_INF));
    assertEquals(RangeInteger.NaN, RangeInteger.POSITIVE_INF.add(RangeInteger.NEGATIVE_INF));
    // equal values: a clamped shift is UNDEFINED whatever it shifted
    RangeInteger a = five.shiftLeft(65);
    RangeInteger b = new RangeInteger(7).shiftLeft(65);
    // Shifting 5 and 7 left by 65 yields equal values, and the next line checks that their hash
    // codes agree too.
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
  }
}
