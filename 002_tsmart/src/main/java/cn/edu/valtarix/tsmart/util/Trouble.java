package cn.edu.valtarix.tsmart.util;

/**
 * Fails loudly on situations the code does not expect or does not handle yet. The generic return
 * type lets callers write "return Trouble.unexpected(...)".
 */
public final class Trouble {

  private Trouble() {
  }

  public static <T> T unexpected() {
    throw new IllegalStateException("unexpected situation");
  }

  public static <T> T unexpected(String message) {
    throw new IllegalStateException(message);
  }

  public static <T> T notImplemented() {
    throw new UnsupportedOperationException("not implemented");
  }
}
