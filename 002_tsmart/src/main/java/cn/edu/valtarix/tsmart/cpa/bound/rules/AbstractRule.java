/*
 * Base for the bound rules; the constructor accepts a configuration but reads nothing from it.
 */
package cn.edu.valtarix.tsmart.cpa.bound.rules;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.tsmart.cpa.bound.BoundRule;

abstract class AbstractRule implements BoundRule {

  public AbstractRule(Configuration configuration) {
    
  }
  
}
