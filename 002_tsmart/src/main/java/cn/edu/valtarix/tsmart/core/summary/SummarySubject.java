package cn.edu.valtarix.tsmart.core.summary;

/**
 * The specific element a summary is about, such as a function or a loop.
 */
public interface SummarySubject<T> {

  /**
   * The wrapped element, typed by T, such as a function or a loop.
   */
  T getSubject();

}
