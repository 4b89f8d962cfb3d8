/*
 * Function summary: a summary instance that also exposes the function subject it describes.
 */
package cn.edu.valtarix.tsmart.core.summary;

import cn.edu.valtarix.tsmart.core.summary.subject.FunctionSubject;

public interface FunctionSummaryInstance extends SummaryInstance {
  FunctionSubject getFunctionSubject();
}
