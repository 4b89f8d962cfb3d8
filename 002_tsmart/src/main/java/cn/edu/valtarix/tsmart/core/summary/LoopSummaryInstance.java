/*
 * Loop summary: a summary instance that also exposes the loop subject it describes.
 */
package cn.edu.valtarix.tsmart.core.summary;

import cn.edu.valtarix.tsmart.core.summary.subject.LoopSubject;

public interface LoopSummaryInstance extends SummaryInstance {
  LoopSubject getLoopSubject();
}
